/*
 * Describes how one spell's flight and impact are drawn, as an immutable record that can also be
 * sent over the network. Specs start from the factories (of, glint, fire, holy, arc, ring), which
 * fill the dressing fields with neutral defaults such as smokeMul 1, pool 0, after 1, sx 1 and
 * impactScale 1. Per-cast tweaks then chain with* and charged calls, each copying all 23
 * components into a new record with one or a few of them replaced. burstScale, afterOf and the is*
 * predicates derive values from the stored fields. write and read form the wire codec, sending
 * enum constants as ordinals.
 */
package com.bk.spellcraft.vfx.flight;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One spell's flight description. Immutable: every override goes through the
 * {@code with*}/{@code charged} builders, each returning a new spec.
 */
public record FlightSpec(
        School school,
        Tier tier,
        float L,
        float bodyL,
        float rw,
        int ribbon,
        float trail,
        int burst,
        int rays,
        float smokeMul,
        float pool,
        float pillar,
        float after,
        int afterburn,
        int shatter,
        Figure figure,
        float tilt,
        float roll,
        float sx,
        boolean streak,
        boolean fxFire,
        float size,
        float impactScale
) {
    /** Same as the canonical constructor with {@code impactScale} 1.0. */
    public FlightSpec(School school, Tier tier, float L, float bodyL, float rw, int ribbon, float trail, int burst,
            int rays, float smokeMul, float pool, float pillar, float after, int afterburn, int shatter,
            Figure figure, float tilt, float roll, float sx, boolean streak, boolean fxFire, float size) {
        // Every factory below reaches the canonical constructor through this overload, so
        // impactScale stays 1 until withImpactScale changes it.
        this(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul, pool, pillar, after,
                afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, 1.0F);
    }

    // ---- fluent per-cast overrides: each rebuilds the immutable spec ----

    /** Impact-beat scale override — sets ONLY {@code impactScale}; must be finite and positive. */
    public FlightSpec withImpactScale(float impactScale) {
        // The negated isFinite test rejects NaN and both infinities, and NaN would otherwise slip
        // past the <= 0 comparison. For example, 0 or -1 throw, while 0.5 returns a copy with
        // every other field unchanged.
        if (!Float.isFinite(impactScale) || impactScale <= 0.0F) {
            throw new IllegalArgumentException("Invalid impact scale");
        }
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size,
                impactScale);
    }

    /** School override. */
    public FlightSpec withSchool(School school) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size,
                impactScale);
    }

    /** Ribbon-width override; must be finite and not negative. */
    public FlightSpec withRibbonWidth(float rw) {
        // Unlike impact scale and body length, zero is allowed here. Negatives, NaN and infinities
        // throw.
        if (!Float.isFinite(rw) || rw < 0.0F) {
            throw new IllegalArgumentException("Invalid ribbon width");
        }
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size,
                impactScale);
    }

    /** Flight silhouette; {@code curve} is the figure's curvature. */
    public enum Figure {
        /**
         * Constant order is part of the wire format: write sends figure.ordinal() and read maps
         * the byte back, so both sides must list these constants in the same order.
         */
        MARBLE(0.00f),
        CRESCENT(1.00f),
        ARC_BIG(0.70f),
        ARC_HUGE(0.50f),
        ARC_COLOSSAL(0.35f),
        ARC_TITAN(0.28f),
        ARC_HORIZON(0.18f),
        RING(1.00f),
        ORB(0.00f),
        SPINDLE(0.00f),
        GEM(0.00f),
        CRYSTAL_SHARD(0.00f),
        CRYSTAL_CLUSTER(0.00f),
        LIGHTNING_SPEAR(0.00f);
        /**
         * Every box figure has curve 0 and every other figure a positive curve. The arcs drop from
         * 0.70 for ARC_BIG to 0.18 for ARC_HORIZON, while CRESCENT and RING share 1.00.
         */
        public final float curve;

        Figure(float curve) { this.curve = curve; }
        /**
         * Cached because values() returns a new array copy on each call, and byOrdinal runs once
         * per decoded spec.
         */
        private static final Figure[] VALUES = values();
        /** Out-of-range ordinals fall back to MARBLE. */
        public static Figure byOrdinal(int o) { return o >= 0 && o < VALUES.length ? VALUES[o] : MARBLE; }
        /**
         * Seven of the fourteen figures count as boxes. The remaining seven are CRESCENT, the five
         * ARC_ figures and RING, and isBlade reports exactly those.
         */
        public boolean isBoxes() { return this == MARBLE || this == ORB || this == SPINDLE || this == GEM || this == CRYSTAL_SHARD || this == CRYSTAL_CLUSTER || this == LIGHTNING_SPEAR; }
        /**
         * Both crystal figures are also box figures, so isCrystal implies isBoxes.
         */
        public boolean isCrystal() { return this == CRYSTAL_SHARD || this == CRYSTAL_CLUSTER; }
    }

    public enum Tier {
        /**
         * Tier ordinals are also written as bytes, so this order must match on both sides. n and s
         * grow with each tier, and only LARGE and HUGE set big.
         */
        SMALL(0.5f, 0.75f, false),
        MID(1.0f, 1.0f, false),
        LARGE(1.5f, 1.35f, true),
        HUGE(2.2f, 1.8f, true);
        public final float n, s;
        public final boolean big;
        Tier(float n, float s, boolean big) { this.n = n; this.s = s; this.big = big; }
        private static final Tier[] VALUES = values();
        /** Out-of-range ordinals fall back to MID. */
        public static Tier byOrdinal(int o) { return o >= 0 && o < VALUES.length ? VALUES[o] : MID; }
    }

    public static FlightSpec glint(Tier t, float L, float rw, int ribbon, float trail,
                                   int burst, int rays) {
        // glint, fire and holy differ only in the school they pass to of.
        return of(School.GLINT, t, L, rw, ribbon, trail, burst, rays);
    }

    public static FlightSpec fire(Tier t, float L, float rw, int ribbon, float trail, int burst, int rays) {
        return of(School.FIRE, t, L, rw, ribbon, trail, burst, rays);
    }

    /** Marble-figure spec with default dressing; body length is 2.9× the ribbon width. */
    public static FlightSpec of(School school, Tier t, float L, float rw, int ribbon,
                                float trail, int burst, int rays) {
        // bodyL is derived here, so rw 0.4 gives bodyL 1.16. A later withRibbonWidth does not
        // recompute it: withRibbonWidth(0.8) keeps bodyL at 1.16.
        return new FlightSpec(school, t, L, rw * 2.9f, rw, ribbon, trail, burst, rays,
                1f, 0f, 0f, 1f, 0, 0, Figure.MARBLE, 0f, 0f, 1f, false, false, 1f);
    }

    public static FlightSpec holy(Tier t, float L, float rw, int ribbon, float trail, int burst, int rays) {
        return of(School.HOLY, t, L, rw, ribbon, trail, burst, rays);
    }

    /** A crescent-arc spec with the given body length and tilt. */
    public static FlightSpec arc(School school, Tier t, float L, float bodyL, float rw, int ribbon,
                                 float trail, int burst, int rays, float tilt) {
        // Same defaults as of, except figure CRESCENT, the given tilt and an explicit bodyL, which
        // is taken as given.
        return new FlightSpec(school, t, L, bodyL, rw, ribbon, trail, burst, rays, 1f, 0f, 0f, 1f,
                0, 0, Figure.CRESCENT, tilt, 0f, 1f, false, false, 1f);
    }

    /** A ring spec with the given body length and tilt. */
    public static FlightSpec ring(School school, Tier t, float L, float bodyL, float rw, int ribbon,
                                  float trail, int burst, int rays, float tilt) {
        // Identical to arc apart from figure RING, the one figure isRing checks.
        return new FlightSpec(school, t, L, bodyL, rw, ribbon, trail, burst, rays, 1f, 0f, 0f, 1f,
                0, 0, Figure.RING, tilt, 0f, 1f, false, false, 1f);
    }

    public float rawL() { return L; }

    public FlightSpec withPool(float pool) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public FlightSpec withPillar(float pillar) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    /** Residual-smoke density override. */
    public FlightSpec withSmoke(float smokeMul) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public FlightSpec withAfter(float after, int afterburn) {
        // Sets after and afterburn together. after multiplies the whole afterOf result, so 0 turns
        // that factor to 0 and 2 doubles it.
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public FlightSpec withShatter(int shatter) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public FlightSpec withFigure(Figure figure) {
        // Changing the figure touches neither bodyL nor tilt, so a spec from of keeps its 2.9×
        // body length after switching to a blade figure.
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    /** Silhouette length override; must be finite and positive. */
    public FlightSpec withBodyLength(float bodyL) {
        // Zero is rejected here, unlike ribbon width, and NaN and infinities throw as well.
        if (!Float.isFinite(bodyL) || bodyL <= 0.0F) throw new IllegalArgumentException("Invalid body length");
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public FlightSpec withRoll(float roll, float sx) {
        // Sets roll and sx together; every factory starts them at 0 and 1.
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    /** Charged variant with the default 1.35× bloom. */
    public FlightSpec charged(boolean held) {
        // Only a held cast reaches the two-argument form; an unheld cast gets back this same
        // instance rather than a copy.
        return held ? charged(true, 1.35F) : this;
    }

    /** Charged variant: scales L, bodyL, rw and size by {@code bloom}; unchanged when not held. */
    public FlightSpec charged(boolean held, float bloom) {
        if (!held) return this;
        float k = bloom;
        // ribbon, trail, burst, rays and all dressing fields are kept. For example, bloom 1.35 on
        // L 2.0 gives L 2.7. That also lifts afterOf's L term from 0.25 × 2.0/2.4 ≈ 0.208 to its
        // 0.25 cap, and burstScale from 2.0 to 2.7.
        return new FlightSpec(school, tier, L * k, bodyL * k, rw * k, ribbon, trail,
                burst, rays, smokeMul, pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size * k, impactScale);
    }

    /** Burst scale: L on the SMALL tier, otherwise L floored at 0.6. */
    public float burstScale() { return tier == Tier.SMALL ? L : Math.max(0.6f, L); }

    /** After factor: grows up to 1.25× with L (saturating at L = 2.4), times {@code after}. */
    public float afterOf() { return (1f + 0.25f * Math.min(1f, L / 2.4f)) * after; }

    /** True for the fire school or when the fx-fire flag is set. */
    public boolean isFire() { return school == School.FIRE || fxFire; }

    /**
     * Setting fxFire makes isFire true whatever the school is.
     */
    public FlightSpec withFx(boolean fxFire) {
        return new FlightSpec(school, tier, L, bodyL, rw, ribbon, trail, burst, rays, smokeMul,
                pool, pillar, after, afterburn, shatter, figure, tilt, roll, sx, streak, fxFire, size, impactScale);
    }

    public boolean isHoly() { return false; }

    /** Blade silhouette — every figure that is not a box figure. */
    public boolean isBlade() { return !figure.isBoxes(); }

    /** Ring silhouette body. */
    public boolean isRing() { return figure == Figure.RING; }

    // === payload codec ===

    public void write(FriendlyByteBuf b) {
        // Ordinals go out as single bytes, and read maps them back through byOrdinal.
        b.writeByte(school.ordinal());
        b.writeByte(tier.ordinal());
        b.writeFloat(L);
        b.writeFloat(bodyL);
        b.writeFloat(rw);
        // Integer counts are sent as varints, which take one byte for values 0 to 127.
        b.writeVarInt(ribbon);
        b.writeFloat(trail);
        b.writeVarInt(burst);
        b.writeVarInt(rays);
        b.writeFloat(smokeMul);
        b.writeFloat(pool);
        b.writeFloat(pillar);
        b.writeFloat(after);
        b.writeVarInt(afterburn);
        b.writeVarInt(shatter);
        b.writeByte(figure.ordinal());
        b.writeFloat(tilt);
        b.writeFloat(roll);
        b.writeFloat(sx);
        b.writeBoolean(streak);
        b.writeBoolean(fxFire);
        b.writeFloat(size);
        // impactScale is written last, and read takes its last float for it. A new field has to be
        // added at the same position in both methods.
        b.writeFloat(impactScale);
    }

    public static FlightSpec read(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so these reads consume the buffer in the same
        // order write produced. Out-of-range figure or tier bytes fall back to MARBLE or MID
        // instead of throwing.
        return new FlightSpec(School.byOrdinal(b.readByte()), Tier.byOrdinal(b.readByte()),
                b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt(), b.readFloat(), b.readVarInt(),
                b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt(), b.readVarInt(),
                Figure.byOrdinal(b.readByte()), b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(), b.readBoolean(),
                b.readFloat(), b.readFloat());
    }
}
