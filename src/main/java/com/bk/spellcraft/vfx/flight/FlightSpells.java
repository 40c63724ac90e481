/*
 * Holds the spell flight presets as shared static constants and the server-side helpers that turn
 * a preset into visuals. Each preset comes from one of the FlightSpec factories (glint, arc, fire,
 * ring, holy, of), sometimes followed by chained modifiers such as withShatter, withPool,
 * withPillar, withAfter or withFigure. body builds a SurgeEntity that flies a spec, emits the
 * launch visual at once, and on impact plays either a dissolve or the generic landing before
 * handing the impact point to the caller's callback. landing, handBurst and rite only forward to
 * FlightPacket emits, so all the packet work lives there.
 */
package com.bk.spellcraft.vfx.flight;

import static com.bk.spellcraft.vfx.flight.FlightSpec.Tier.HUGE;
import static com.bk.spellcraft.vfx.flight.FlightSpec.Tier.LARGE;
import static com.bk.spellcraft.vfx.flight.FlightSpec.Tier.MID;
import static com.bk.spellcraft.vfx.flight.FlightSpec.Tier.SMALL;

import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.entity.SurgePalette;
import com.bk.spellcraft.vfx.entity.SurgeShape;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The flight preset table — one {@link FlightSpec} per castable spell. Casters fetch
 *  the spec from here and call {@link #body(ServerLevel, LivingEntity, FlightSpec, Vec3, Vec3, Consumer)}
 *  (the server body) or {@link #handBurst} (the caster-hand instance). */
public final class FlightSpells {
    /**
     * No instances: the class only holds preset constants and static emit helpers.
     */
    private FlightSpells() {}

    // ==== Glint — celestial geometry. ====
    public static final FlightSpec PEBBLE        = FlightSpec.glint(SMALL, 0.45f, 0.10f, 10, 1, 6, 6);
    /**
     * Presets are built once when the class loads and shared by every caller. SWIFT differs from
     * PEBBLE only in the first three numbers after the tier (0.45→0.50, 0.10→0.12, 10→12).
     */
    public static final FlightSpec SWIFT         = FlightSpec.glint(SMALL, 0.50f, 0.12f, 12, 1, 6, 6);
    public static final FlightSpec GREAT_SHARD   = FlightSpec.glint(MID, 1.10f, 0.22f, 14, 2, 10, 8);
    public static final FlightSpec STARS         = FlightSpec.glint(SMALL, 0.40f, 0.09f, 8, 1, 5, 4);
    public static final FlightSpec COMETSHARD    = FlightSpec.glint(LARGE, 1.60f, 0.60f, 24, 2, 14, 10);
    public static final FlightSpec COMET         = FlightSpec.glint(HUGE, 2.40f, 0.85f, 30, 2, 18, 12);
    /**
     * withShatter is chained onto the finished base spec. SHATTER and SHATTER_SHARD pass 14 and 6,
     * and HAIMA_CHARGED and BIG_BANG also chain it, with 10 and 24.
     */
    public static final FlightSpec SHATTER       = FlightSpec.glint(LARGE, 1.20f, 0.28f, 14, 2, 16, 10).withShatter(14);
    public static final FlightSpec SHATTER_SHARD = FlightSpec.glint(SMALL, 0.62f, 0.16f, 8, 1, 7, 5).withShatter(6);
    public static final FlightSpec HAIMA         = FlightSpec.glint(LARGE, 1.40f, 0.45f, 16, 2, 22, 6);
    /**
     * Compared with HAIMA, the tier rises from LARGE to HUGE and every numeric argument goes up
     * (1.40→2.30 … 6→12), with a shatter added on top.
     */
    public static final FlightSpec HAIMA_CHARGED = FlightSpec.glint(HUGE, 2.30f, 0.72f, 20, 3, 34, 12).withShatter(10);

    // ==== Glint arcs. ====
    public static final FlightSpec GLINT_ARC     = FlightSpec.arc(School.GLINT, MID, 1.20f, 2.40f, 1.90f, 9, 3, 12, 8, 0f);
    /**
     * arc takes a school first and a trailing float written in terms of π: π/2 here, 0 for
     * ARC_HUGE and ARC_HORIZON. withFigure replaces the figure arc would otherwise assign with the
     * named big-arc figure.
     */
    public static final FlightSpec ARC_BIG       = FlightSpec.arc(School.GLINT, LARGE, 1.60f, 3.80f, 2.60f, 10, 4, 16, 10, (float) Math.PI / 2f).withFigure(FlightSpec.Figure.ARC_BIG);
    public static final FlightSpec ARC_HUGE      = FlightSpec.arc(School.GLINT, HUGE, 2.20f, 5.60f, 3.60f, 11, 5, 24, 12, 0f).withFigure(FlightSpec.Figure.ARC_HUGE);
    public static final FlightSpec ARC_COLOSSAL  = FlightSpec.arc(School.GLINT, HUGE, 3.00f, 8.00f, 5.00f, 12, 6, 32, 16, (float) Math.PI / 2f).withFigure(FlightSpec.Figure.ARC_COLOSSAL);
    /**
     * 0.785398163f is π/4 written out, the same value FROST_ARC builds as (float) Math.PI / 4f.
     */
    public static final FlightSpec ARC_TITAN     = FlightSpec.arc(School.GLINT, HUGE, 3.60f, 11.00f, 6.50f, 12, 7, 36, 18, 0.785398163f).withFigure(FlightSpec.Figure.ARC_TITAN);
    public static final FlightSpec ARC_HORIZON   = FlightSpec.arc(School.GLINT, HUGE, 4.20f, 14.00f, 8.00f, 12, 8, 40, 20, 0f).withFigure(FlightSpec.Figure.ARC_HORIZON);

    // ==== Fire. ====
    public static final FlightSpec FIREBALL      = FlightSpec.fire(LARGE, 1.30f, 0.40f, 16, 2, 22, 6);
    /**
     * GREAT_FIREBALL and GIANTSFLAME pass identical fire arguments. They differ only in their
     * chained modifiers: pool 2.6 here, against pool 3.2, pillar 3.8 and after(0.7, 8).
     */
    public static final FlightSpec GREAT_FIREBALL = FlightSpec.fire(HUGE, 1.90f, 0.55f, 18, 3, 30, 8).withPool(2.6f);
    public static final FlightSpec FLAME_SLING   = FlightSpec.fire(SMALL, 0.55f, 0.14f, 10, 1, 8, 3);
    /**
     * Modifiers apply left to right on the result of fire, so METEOR carries both a pool and a
     * pillar. FELL_GOD stacks an after on the same pair.
     */
    public static final FlightSpec METEOR        = FlightSpec.fire(HUGE, 2.20f, 0.60f, 14, 3, 34, 10).withPool(3.4f).withPillar(4.2f);
    // Giant's Flame.
    public static final FlightSpec GIANTSFLAME   = FlightSpec.fire(HUGE, 1.90f, 0.55f, 18, 3, 30, 8).withPool(3.2f).withPillar(3.8f).withAfter(0.7f, 8);
    // Catch Flame — hand rites (no lifetime).
    public static final FlightSpec CATCH_FLAME         = FlightSpec.fire(SMALL, 0.75f, 0.20f, 0, 0, 12, 3);
    /**
     * The charged and O_FLAME variants step the tier from SMALL to MID to LARGE. The third
     * argument stays 0.20f and both zeroed integers stay zero.
     */
    public static final FlightSpec CATCH_FLAME_CHARGED = FlightSpec.fire(MID, 1.05f, 0.20f, 0, 0, 16, 4);
    public static final FlightSpec O_FLAME             = FlightSpec.fire(LARGE, 1.55f, 0.20f, 0, 0, 22, 5);

    // ==== Ring discs. ====
    public static final FlightSpec DISCUS        = FlightSpec.ring(School.HOLY, MID, 1.10f, 2.20f, 0.16f, 10, 2, 12, 6, (float) Math.PI / 2f);
    public static final FlightSpec TRIPLE_RINGS  = FlightSpec.ring(School.HOLY, MID, 0.90f, 1.50f, 0.14f, 10, 1, 10, 5, (float) Math.PI / 2f);
    /**
     * TRIPLE_RINGS and CIRCLING_RING differ only in their second float (1.50 against 1.40) and
     * their final argument (π/2 against 0).
     */
    public static final FlightSpec CIRCLING_RING = FlightSpec.ring(School.HOLY, MID, 0.90f, 1.40f, 0.14f, 10, 1, 10, 5, 0f);

    // ==== Holy. ====
    public static final FlightSpec ELDEN_STARS   = FlightSpec.holy(HUGE, 1.80f, 0.45f, 24, 4, 22, 8);
    public static final FlightSpec ORDERS_BOLT   = FlightSpec.holy(SMALL, 0.55f, 0.15f, 10, 1, 8, 4);
    // Hand rites (no lifetime).
    public static final FlightSpec WRATH_OF_GOLD = FlightSpec.holy(LARGE, 1.30f, 0.20f, 0, 0, 14, 6);
    public static final FlightSpec RADAGONS_RINGS = FlightSpec.holy(LARGE, 1.20f, 0.20f, 0, 0, 14, 6);
    public static final FlightSpec REJECTION     = FlightSpec.holy(MID, 1.00f, 0.20f, 0, 0, 12, 4);
    public static final FlightSpec HEAL          = FlightSpec.holy(MID, 1.00f, 0.20f, 0, 0, 10, 4);
    // Spear of Light — a long, thin streak.
    public static final FlightSpec SPEAR_OF_LIGHT = FlightSpec.holy(MID, 0.90f, 0.09f, 20, 1, 10, 5);

    // ==== Fire bolts + the fell pairs. ====
    public static final FlightSpec FIRE_BOLT     = FlightSpec.fire(SMALL, 0.50f, 0.12f, 10, 1, 8, 3);
    public static final FlightSpec FELL_GOD      = FlightSpec.fire(HUGE, 2.10f, 0.62f, 20, 3, 36, 10).withPool(3.8f).withPillar(4.4f).withAfter(1.0f, 12);
    /**
     * 2.0f * 0.315f evaluates to 0.63f when the class loads.
     */
    public static final FlightSpec SUNFIRE       = FlightSpec.fire(MID, 2.0f * 0.315f, 0.155f, 10, 2, 12, 4);
    public static final FlightSpec TRIAL_FLAME   = FlightSpec.fire(SMALL, 0.65f, 0.16f, 10, 1, 10, 4);

    // ==== Large glint casts. ====
    public static final FlightSpec BIG_BANG = FlightSpec.glint(HUGE, 3.00f, 0.95f, 30, 3, 40, 16).withShatter(24);
    public static final FlightSpec MICROCOSM = FlightSpec.glint(HUGE, 2.20f, 0.70f, 20, 3, 30, 12);
    public static final FlightSpec GREATBLADE = FlightSpec.arc(School.GLINT, MID, 1.0f, 1.70f, 1.30f, 8, 2, 10, 6, (float) Math.PI / 2f);

    // ==== Every other ranged school — its own shape and tier. ====
    public static final FlightSpec GRAVITY_MISSILE = FlightSpec.of(School.GRAVITY, HUGE, 1.90f, 0.60f, 22, 3, 30, 10);
    public static final FlightSpec ASTEL_METEOR    = FlightSpec.of(School.BASALT, LARGE, 1.50f, 0.50f, 26, 3, 24, 10);
    /**
     * STONE_PUSH and STONE zero the same two integers as the hand-rite presets, so they are built
     * like the hand rites rather than like GRAVITY_MISSILE.
     */
    public static final FlightSpec STONE_PUSH      = FlightSpec.of(School.GRAVITY, HUGE, 2.60f, 0.60f, 0, 0, 30, 12);
    public static final FlightSpec STONE           = FlightSpec.of(School.GRAVITY, MID, 1.20f, 0.20f, 0, 0, 12, 6);
    public static final FlightSpec ICE_SHARD       = FlightSpec.of(School.FROST, SMALL, 0.55f, 0.13f, 10, 1, 8, 5);
    public static final FlightSpec ICE_STORM       = FlightSpec.of(School.FROST, LARGE, 1.40f, 0.30f, 12, 2, 16, 8);
    public static final FlightSpec BLIZZARD        = FlightSpec.of(School.FROST, MID, 0.80f, 0.18f, 12, 1, 10, 6);
    public static final FlightSpec DEEP_SOUL       = FlightSpec.of(School.DARK, MID, 1.10f, 0.30f, 14, 2, 12, 6);
    public static final FlightSpec GREAT_DEEP_SOUL = FlightSpec.of(School.DARK, LARGE, 1.60f, 0.50f, 18, 3, 18, 8);
    public static final FlightSpec DREG_SOUL       = FlightSpec.of(School.DARK, MID, 0.90f, 0.24f, 12, 2, 10, 5);
    public static final FlightSpec STAR_OF_RUIN    = FlightSpec.of(School.DARK, SMALL, 0.50f, 0.11f, 8, 1, 6, 4);
    /**
     * LIFEHUNT and TALON send blood casts through arc. That lets them take the extra arc floats
     * and a trailing π/2, which of() has no slots for.
     */
    public static final FlightSpec LIFEHUNT        = FlightSpec.arc(School.BLOOD, MID, 1.20f, 2.20f, 1.60f, 8, 3, 12, 6, (float) Math.PI / 2f);
    public static final FlightSpec BLACK_FLAME     = FlightSpec.of(School.POISON, MID, 1.00f, 0.30f, 14, 2, 14, 6);
    public static final FlightSpec GNAW            = FlightSpec.of(School.ROT, MID, 0.90f, 0.26f, 14, 2, 12, 5);
    public static final FlightSpec PUTRESCENCE     = FlightSpec.of(School.POISON, LARGE, 1.50f, 0.50f, 16, 2, 22, 8);
    public static final FlightSpec PUTRID_PULSE    = FlightSpec.of(School.POISON, SMALL, 0.70f, 0.20f, 0, 0, 10, 4);
    public static final FlightSpec PUTRID_VORTEX   = FlightSpec.of(School.POISON, LARGE, 1.40f, 0.40f, 0, 0, 20, 8);

    public static final FlightSpec FROST_BREATH    = FlightSpec.of(School.FROST, MID, 1.05f, 0.20f, 0, 0, 14, 4);
    public static final FlightSpec ICE_LANCE       = FlightSpec.of(School.FROST, MID, 1.00f, 0.12f, 16, 2, 12, 6);
    public static final FlightSpec FROST_ARC       = FlightSpec.arc(School.FROST, MID, 1.20f, 2.40f, 1.90f, 9, 3, 12, 8, (float) Math.PI / 4f);
    public static final FlightSpec HAIL            = FlightSpec.of(School.FROST, SMALL, 0.50f, 0.12f, 8, 1, 6, 4);
    public static final FlightSpec NIGHT_SHARD     = FlightSpec.of(School.DARK, SMALL, 0.50f, 0.12f, 10, 1, 6, 4);
    public static final FlightSpec NIGHT_COMET     = FlightSpec.of(School.DARK, LARGE, 1.50f, 0.45f, 20, 3, 18, 8);
    public static final FlightSpec SOUL_BREATH     = FlightSpec.of(School.DARK, MID, 1.00f, 0.20f, 0, 0, 14, 4);
    public static final FlightSpec ABYSS           = FlightSpec.of(School.DARK, MID, 1.00f, 0.20f, 0, 0, 12, 6);
    public static final FlightSpec BLOOD_SPRAY     = FlightSpec.of(School.BLOOD, MID, 1.00f, 0.20f, 0, 0, 14, 4);
    public static final FlightSpec BLOOD_BOLT      = FlightSpec.of(School.BLOOD, MID, 0.70f, 0.20f, 6, 1, 10, 4);
    public static final FlightSpec CRIMSON         = FlightSpec.of(School.BLOOD, MID, 0.90f, 0.22f, 12, 2, 12, 6);
    public static final FlightSpec FLY             = FlightSpec.of(School.BLOOD, SMALL, 0.45f, 0.10f, 6, 1, 5, 3);
    public static final FlightSpec TALON           = FlightSpec.arc(School.BLOOD, MID, 1.00f, 1.80f, 1.40f, 8, 2, 10, 5, (float) Math.PI / 2f);
    public static final FlightSpec POISON_MIST     = FlightSpec.of(School.POISON, MID, 1.05f, 0.20f, 0, 0, 14, 4);
    public static final FlightSpec ROT_BOLT        = FlightSpec.of(School.ROT, SMALL, 0.55f, 0.13f, 10, 1, 8, 4);
    public static final FlightSpec ROT_BREATH      = FlightSpec.of(School.ROT, MID, 0.80f, 0.20f, 8, 1, 10, 4);
    public static final FlightSpec SCARLET         = FlightSpec.of(School.ROT, HUGE, 1.90f, 0.55f, 18, 3, 30, 10);
    public static final FlightSpec PEST            = FlightSpec.of(School.ROT, SMALL, 0.50f, 0.12f, 8, 1, 6, 4);
    public static final FlightSpec GRAVITY_BOLT    = FlightSpec.of(School.GRAVITY, SMALL, 0.60f, 0.14f, 10, 1, 8, 4);
    public static final FlightSpec ROCK            = FlightSpec.of(School.BASALT, MID, 1.00f, 0.30f, 14, 2, 12, 6);
    public static final FlightSpec COLLAPSING      = FlightSpec.of(School.GRAVITY, SMALL, 0.50f, 0.12f, 10, 1, 6, 4);
    public static final FlightSpec GRAVITY_WELL    = FlightSpec.of(School.GRAVITY, LARGE, 1.40f, 0.40f, 0, 0, 20, 8);
    public static final FlightSpec ROCK_BLAST      = FlightSpec.of(School.BASALT, MID, 1.00f, 0.20f, 0, 0, 12, 6);
    // The frostbites (hand rites).
    public static final FlightSpec FROSTBITE         = FlightSpec.of(School.FROST, SMALL, 0.75f, 0.20f, 0, 0, 12, 3);
    /**
     * The frostbite trio repeats the Catch Flame trio's numbers exactly, only under School.FROST
     * through of() instead of fire().
     */
    public static final FlightSpec FROSTBITE_CHARGED = FlightSpec.of(School.FROST, MID, 1.05f, 0.20f, 0, 0, 16, 4);
    public static final FlightSpec GREATER_FROSTBITE = FlightSpec.of(School.FROST, LARGE, 1.55f, 0.20f, 0, 0, 22, 5);
    public static final FlightSpec BLOOD_TIDE      = FlightSpec.of(School.BLOOD, LARGE, 1.30f, 0.30f, 0, 0, 16, 6);
    public static final FlightSpec CRIMSON_RAIN    = FlightSpec.of(School.BLOOD, SMALL, 0.50f, 0.12f, 8, 1, 6, 4);
    public static final FlightSpec BLOOD_BURST     = FlightSpec.of(School.BLOOD, MID, 1.00f, 0.20f, 0, 0, 14, 6);

    public static SurgeEntity body(ServerLevel level, LivingEntity caster, FlightSpec spec,
                                   Vec3 from, Vec3 dir, Consumer<Vec3> onImpact) {
        // Convenience overload: it always passes true for ordinaryLanding, so the landing visual
        // plays before onImpact runs.
        return body(level, caster, spec, from, dir, onImpact, true);
    }

    /** Server-side projectile body: one {@link SurgeEntity} flying the spec from @p from.
     *  On impact it plays the landing visual (unless @p ordinaryLanding is false), then
     *  hands the impact point to @p onImpact. */
    public static SurgeEntity body(ServerLevel level, LivingEntity caster, FlightSpec spec,
                                   Vec3 from, Vec3 dir, Consumer<Vec3> onImpact, boolean ordinaryLanding) {
        // Shape NONE and palette FIRE are fixed here for every spec, whatever its school.
        // flight(spec) and the impact handler are attached before the launch emit.
        SurgeEntity body = SurgeEntity.of(level, from, SurgeShape.NONE, SurgePalette.FIRE)
                .flight(spec)
                .onImpact(at -> {
                    // The direction is measured from the captured launch point, not from the
                    // entity's last position. For example, from (0,64,0) and an impact at (3,64,4)
                    // give d = (3,0,4), which normalizes to (0.6,0,0.8).
                    Vec3 d = at.subtract(from);
                    if (ordinaryLanding) {
                        // A painted blade dissolves in place; everything else gets the
                        // generic landing bloom.
                        if (spec.isBlade() && !spec.isRing() && spec.figure().curve < 0.7f) {
                            // A squared length under 1e-6 means the impact is within 0.001 of the
                            // launch point, where d has no usable direction. In that case the
                            // original cast dir is used instead, in both branches.
                            FlightPacket.dissolve(level, spec, at, d.lengthSqr() < 1.0e-6 ? dir : d.normalize());
                        } else {
                            landing(level, spec, at, d.lengthSqr() < 1.0e-6 ? dir : d.normalize());
                        }
                    }
                    // The visual is emitted first, and then the callback receives the impact
                    // point. A null callback is allowed and simply skipped.
                    if (onImpact != null) onImpact.accept(at);
                });
        // Launch visual.
        FlightPacket.launch(level, spec, from, dir);
        // The caller receives the configured body, and onImpact fires later from inside the
        // entity's impact handling. The launch emit has already happened by this point.
        return body;
    }

    /** Impact flare for a spec (server emit). */
    public static void landing(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
        // Always passes false as the last FlightPacket.landing argument. This is the path body
        // takes for every non-dissolving impact.
        FlightPacket.landing(level, spec, at, dir, false);
    }

    /** Hand-anchored burst. */
    public static void handBurst(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir) {
        // Uses the FlightPacket.hand overload without a mode. rite below is the variant that
        // forwards one.
        FlightPacket.hand(level, spec, at, dir);
    }

    /** A hand burst that carries the cast's charge @p mode. */
    public static void rite(ServerLevel level, FlightSpec spec, Vec3 at, Vec3 dir, int mode) {
        // The caller's mode is forwarded unchanged.
        FlightPacket.hand(level, spec, at, dir, mode);
    }
}
