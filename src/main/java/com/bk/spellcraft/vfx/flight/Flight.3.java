package com.bk.spellcraft.vfx.flight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side flight effects: particle emitters and tick-driven scripts built from the
 * casting school's sprite families.
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {

    /**
     * Keyed by sprite family. Parts whose family has no entry here are skipped.
     */
    static final Map<String, SpriteSet> SPRITES = new HashMap<>();

    /** Current size scale applied to spawned particles. */
    static float SIZE = 1;

    /** Orthonormal frame with {@code ex} along a given direction. */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        /**
         * A near-zero dir falls back to +x. When ex is within about 18 degrees of vertical, +z
         * replaces +y as the helper, because a cross product with a nearly parallel vector would
         * be near zero. For dir (1,0,0), ez is (0,0,1) and ey is (0,1,0).
         */
        static Frame along(final Vec3 dir) {
            final Vec3 ex = dir.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dir.normalize();
            final Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            final Vec3 ez = ex.cross(up).normalize();
            return new Frame(ex, ez.cross(ex), ez);
        }
        /**
         * Offset of length r in the plane perpendicular to ex. a = 0 gives ez * r and a = pi/2
         * gives ey * r.
         */
        Vec3 side(final double a, final double r) {
            return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
        }
    }

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Slash part tables per school art prefix. */
    static final Map<String, Object[][]> SLASH_PARTS = new HashMap<>();
    static final List<Script> unused;

    static {
        // Columns: family, share, size, carry, drag, rise, gravity.
        SLASH_PARTS.put("fire", new Object[][]{
                {"flight_fire_spew", 1.10f, 0.42f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"fire_flame", 0.60f, 0.26f, 0.5f, 0.92f, 0.003f, 0.0f},
                {"fire_ember", 0.40f, 0.09f, 0.6f, 0.93f, 0.005f, 0.001f},
                {"fire_smoke", 0.12f, 0.45f, 0.3f, 0.90f, 0.003f, 0.0f}});
        SLASH_PARTS.put("blood", new Object[][]{
                {"blood_spew", 0.90f, 0.21f, 0.6f, 0.92f, 0.0f, 0.012f},
                {"blood_flame", 0.60f, 0.32f, 0.45f, 0.90f, 0.003f, 0.0f},
                {"blood_trail", 0.60f, 0.13f, 0.7f, 0.94f, 0.0f, 0.015f},
                {"blood_cloud", 0.12f, 0.46f, 0.3f, 0.90f, 0.003f, 0.0f}});
        SLASH_PARTS.put("frost", new Object[][]{
                {"frost_flake", 0.90f, 0.20f, 0.55f, 0.93f, 0.001f, 0.003f},
                {"frost_spew", 0.50f, 0.26f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"frost_cloud", 0.15f, 0.50f, 0.3f, 0.90f, 0.003f, 0.0f}});
        SLASH_PARTS.put("lightning", new Object[][]{
                {"lightning_spark", 1.15f, 0.36f, 0.18f, 0.80f, 0.002f, 0.0f},
                {"lightning_twinkle", 0.18f, 0.18f, 0.1f, 0.90f, 0.002f, 0.0f}});
        SLASH_PARTS.put("holyg", new Object[][]{
                {"holyg_spew", 0.90f, 0.26f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"holyg_twinkle", 0.40f, 0.28f, 0.45f, 0.90f, 0.002f, 0.0f},
                {"holyg_chip", 0.30f, 0.14f, 0.6f, 0.93f, 0.0f, 0.01f}});
        SLASH_PARTS.put("wind", new Object[][]{
                {"wind_wisp", 0.80f, 0.30f, 0.55f, 0.93f, 0.001f, 0.0f},
                {"wind_puff", 0.50f, 0.34f, 0.45f, 0.92f, 0.002f, 0.0f},
                {"wind_cloud", 0.20f, 0.50f, 0.35f, 0.94f, 0.002f, 0.0f}});
        SLASH_PARTS.put("glint", new Object[][]{
                {"glint_spew", 0.90f, 0.26f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"glint_twinkle", 0.40f, 0.28f, 0.45f, 0.90f, 0.002f, 0.0f},
                {"crystal_chip", 0.30f, 0.14f, 0.6f, 0.93f, 0.0f, 0.01f}});
        SLASH_PARTS.put("dark", new Object[][]{
                {"dark_soul", 0.30f, 0.34f, 0.4f, 0.90f, 0.004f, 0.0f},
                {"dark_trail", 0.70f, 0.30f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"dark_cloud", 0.40f, 0.50f, 0.35f, 0.90f, 0.003f, 0.0f}});
        SLASH_PARTS.put("poison", new Object[][]{
                {"poison_spew", 0.80f, 0.26f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"poison_trail", 0.60f, 0.22f, 0.55f, 0.92f, 0.002f, 0.0f},
                {"poison_cloud", 0.25f, 0.50f, 0.3f, 0.90f, 0.003f, 0.0f}});
        SLASH_PARTS.put("rot", new Object[][]{
                {"rot_butterfly", 0.25f, 0.30f, 0.4f, 0.90f, 0.004f, 0.0f},
                {"rot_spew", 0.70f, 0.26f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"rot_trail", 0.50f, 0.22f, 0.55f, 0.92f, 0.002f, 0.0f}});
        SLASH_PARTS.put("gravity", new Object[][]{
                {"gravity_trail", 0.80f, 0.28f, 0.5f, 0.90f, 0.0f, 0.0f},
                {"gravity_twinkle", 0.50f, 0.34f, 0.5f, 0.90f, 0.002f, 0.0f},
                {"gravity_cloud", 0.30f, 0.50f, 0.35f, 0.90f, 0.003f, 0.0f}});
        unused = new ArrayList<>();
    }

    /**
     * The sword's wake: glint particles shed across the span swept between the blade's
     * old and new edge, carried by the blade's motion. {@link #SIZE} is held at 1 while
     * spawning and restored afterwards.
     */
    public static void bladeWake(Vec3 near, Vec3 far, Vec3 oldNear, Vec3 oldFar, int rate, float strength) {
        // SIZE is static and shared. It is restored in finally, so a throwing spawn cannot leave
        // it stuck at 1.
        float saved = SIZE;
        SIZE = 1;
        try {
            RandomSource random = rnd();
            // The wake always uses the glint table, whatever the school.
            for (Object[] part : SLASH_PARTS.get("glint")) {
                String family = (String) part[0];
                if (!SPRITES.containsKey(family)) {
                    continue;
                }
                // Expected spawn count, which may be fractional. Each pass spawns with probability
                // min(mob, 1) and then subtracts 1. With rate 2, share 0.90 and strength 1, mob is
                // 1.8: the first spawn is certain and a second happens 80% of the time.
                double mob = rate * (float) part[1] * strength;
                while (mob > 0) {
                    if (random.nextDouble() < mob) {
                        double along = random.nextDouble();
                        double between = random.nextDouble();
                        Vec3 was = oldNear.lerp(oldFar, along); // where the trail point sat last tick
                        Vec3 at = near.lerp(far, along);        // where it sits now — the blade's own motion
                        // 0.16 is 0.4 squared, so any carried motion longer than 0.4 per tick is
                        // clipped to exactly 0.4.
                        Vec3 motion = at.subtract(was).scale((float) part[3]);
                        if (motion.lengthSqr() > 0.16) {
                            motion = motion.normalize().scale(0.4); // cap the trail's run length
                        }
                        FlightParticle trail = spawn(family, was.lerp(at, between),
                                motion.add(0, (float) part[5], 0), (float) part[2] * (0.7f + random.nextFloat() * 0.6f),
                                10 + random.nextInt(6), FlightParticle.Course.THROWN, FlightParticle.Fade.LATE,
                                random.nextDouble() < 0.2 ? 1 : 0);
                        if (trail != null) {
                            trail.thrown((float) part[4], (float) part[6]);
                        }
                    }
                    mob -= 1;
                }
            }
        } finally {
            SIZE = saved;
        }
    }

    /**
     * A sword arc script: the first swing sweeps {@code sweep} radians around
     * {@code pivot} over {@code ticks} ticks; unless {@code single}, a second swing runs
     * back the other way from tick 14. Each tick spawns crescent points along the arc and
     * the school's slash parts thrown with the blade's motion.
     */
    public static final class Slash implements Script {
        final FlightSpec sp;
        final Vec3 pivot;
        final Vec3 fwd;
        final Vec3 side;
        final float sweep;
        final float reach;
        final float scale;
        final int ticks;
        final int rate;
        final boolean single;
        int t;

        public Slash(final FlightSpec sp, final Vec3 pivot, final Vec3 fwd, final float sweep,
                     final float reach, final int ticks, final int rate, final float scale, final boolean single) {
            this.sp = sp;
            this.pivot = pivot;
            // Forward is flattened to the horizontal plane. A straight up or down look falls back
            // to +x. side is forward turned 90 degrees about y, so (1,0,0) gives (0,0,1).
            final Vec3 f = new Vec3(fwd.x, 0, fwd.z);
            this.fwd = f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
            this.side = new Vec3(-this.fwd.z, 0, this.fwd.x);
            this.sweep = sweep;
            this.reach = reach;
            // At least 1, so the progress divisions in tick() never divide by zero.
            this.ticks = Math.max(1, ticks);
            this.rate = rate;
            this.scale = scale;
            this.single = single;
        }

        /** A point on the arc at progress {@code q} of the given swing, at distance {@code r} from the pivot. */
        private Vec3 point(final int swing, final double q, final double r) {
            // Swing 0 runs from -sweep/2 to +sweep/2, and swing 1 runs back the other way. With
            // sweep pi, swing 0 at q = 0 lies at -side * r, raised -0.35r + 0.20r = -0.15r.
            final double a0 = swing == 0 ? -sweep / 2 : sweep / 2;
            final double dir = swing == 0 ? 1 : -1;
            final double tilt = swing == 0 ? 0.35 : -0.5; // rises through the cut, chops down after
            final double a = a0 + dir * sweep * q;
            return pivot.add(fwd.scale(Math.cos(a) * r))
                    .add(side.scale(Math.sin(a) * r))
                    .add(0, Math.sin(a) * r * tilt + (swing == 0 ? 0.20 : -0.10) * r, 0);
        }

        @Override
        public boolean tick() {
            // Unlike bladeWake, SIZE is left at the spec's size after the tick.
            SIZE = sp.size();
            // Swing 1 lasts ticks + 2 ticks starting at 14, so it ends at 14 + ticks + 2.
            final int last = single ? ticks : 14 + ticks + 2;
            if (t >= last) {
                return false;
            }
            // Ticks between the end of the first swing and tick 14 are idle. With ticks 8, t 0..7
            // is swing 0, t 8..13 only advances, and t 14..23 is swing 1. If ticks exceeds 14,
            // swing 0 wins until t reaches ticks, so swing 1 starts part-way through.
            final int swing = t < ticks ? 0 : !single && t >= 14 ? 1 : -1;
            if (swing < 0) {
                t++;
                return true;
            }
            final RandomSource r = rnd();
            final int n0 = swing == 0 ? ticks : ticks + 2;
            // Progress at the middle of this tick. With ticks 8 and t 3, k is 3.5/8 = 0.4375, and
            // kPrev (one tick earlier) is 0.3125.
            final double k = swing == 0 ? (t + 0.5) / ticks : (t - 14 + 0.5) / (ticks + 2);
            final double kPrev = k - 1.0 / n0;
            // Crescent points along this tick's chord, then the school's slash parts.
            {
                final String tw = sp.isHoly() ? "holy_twinkle" : g(sp, "twinkle");
                for (int m = 0; m < 10; m++) {
                    // Ten radii at segment midpoints from 0.40 to reach. With reach 2.4 they are
                    // 0.5, 0.7, ... 2.3.
                    final double rr = 0.40 + (reach - 0.40) * (m + 0.5) / 10;
                    spawn(tw, point(swing, k, rr), Vec3.ZERO, 0.16f, 3);
                }
                // WIND is keyed explicitly. Any other art prefix without a table falls back to the
                // glint parts.
                final Object[][] parts = SLASH_PARTS.getOrDefault(sp.school() == School.WIND ? "wind" : sp.school().art.prefix,
                        SLASH_PARTS.get("glint"));
                // The return swing spawns 1.4 times as many parts.
                final float mul2 = swing == 0 ? 1.0f : 1.4f;
                for (final Object[] part : parts) {
                    final String fam = (String) part[0];
                    if (!SPRITES.containsKey(fam)) {
                        continue;
                    }
                    // Every numeric cell in the part tables must be a float literal with the f
                    // suffix. These casts unbox a Float, so a double cell would throw
                    // ClassCastException.
                    final float share = (float) part[1];
                    final float size = (float) part[2];
                    final float carry = (float) part[3];
                    final float drag = (float) part[4];
                    final float rise = (float) part[5];
                    final float gravity = (float) part[6];
                    double n = rate * share * mul2;
                    while (n > 0) {
                        if (r.nextDouble() < n) {
                            // Sampling q between kPrev and k spreads the parts over the whole
                            // chord swept this tick instead of bunching them on one line.
                            final double q = kPrev + (k - kPrev) * r.nextDouble();
                            final double rr = 0.40 + (reach - 0.40) * r.nextDouble();
                            final Vec3 at = point(swing, q, rr);
                            // Same radius, one tick's progress earlier. The difference is the
                            // blade's displacement per tick, and carry scales it into velocity.
                            final Vec3 was = point(swing, q - (k - kPrev), rr); // the blade's own motion
                            final Vec3 vel = at.subtract(was).scale(carry)
                                    .add((r.nextDouble() - 0.5) * 0.010, (double) rise + (r.nextDouble() - 0.5) * 0.004,
                                            (r.nextDouble() - 0.5) * 0.010);
                            FlightParticle p = spawn(fam, at, vel,
                                    size * scale * (0.7f + r.nextFloat() * 0.6f), 10 + r.nextInt(6),
                                    FlightParticle.Course.THROWN, FlightParticle.Fade.LATE, r.nextDouble() < 0.2 ? 1 : 0);
                            if (p != null) {
                                p.thrown(drag, gravity);
                            }
                        }
                        n -= 1;
                    }
                }
            }
            t++;
            return true;
        }
    }

    /** A tick-driven effect; {@link #tick()} answers whether it is still running. */
    public interface Script {
        boolean tick();
    }

    /**
     * Dissolves a figure: particles shed from a curved outline across its width and drift
     * forward, then a flare at {@code at} and a few clouds spread across the width. Holy
     * specs use holy dust, twinkles, flare and glow.
     */
    public static void dissolve(final FlightSpec sp, final Vec3 at, final Vec3 dir) {
        SIZE = sp.size();
        final RandomSource r = rnd();
        final Frame fr0 = Frame.along(dir);
        // Rotates ey and ez about ex by the spec's tilt, leaving ex unchanged.
        final double c = Math.cos(sp.tilt());
        final double sn = Math.sin(sp.tilt());
        final Vec3 ex = fr0.ex;
        final Vec3 ey = fr0.ey.scale(c).add(fr0.ez.scale(sn));
        final Vec3 ez = fr0.ey.scale(-sn).add(fr0.ez.scale(c));
        // A curve of zero or below is treated as 1.
        final float cv = sp.figure().curve <= 0 ? 1.0f : sp.figure().curve;
        // The outline is laid out in units of bodyL/32, so with bodyL 32 one unit is one block.
        // The width spans plus or minus 14 units.
        final float u = sp.bodyL() / 32.0f;
        final int cols = 28;
        for (int k = 0; k < cols; k++) {
            final float v = (k + 0.5f) / cols * 2.0f - 1.0f;  // -1..1 across the figure's width
            final float q = (float) Math.sqrt(Math.max(0.0f, 1.0f - v * v));
            // The outline bows forward in the middle. With cv 1, xf is 29 at the centre and falls
            // toward 9 at the edges. The two rows sit 0.2 and 0.8 of depth behind it, so at the
            // centre x is 11.4 and 6.6 after the 16 offset.
            final float xf = 29.0f - 20.0f * cv + 20.0f * cv * q;
            final float depth = (2.0f + 6.0f * q) * cv;
            for (int m = 0; m < 2; m++) {
                final float x = xf - depth * (0.2f + 0.6f * m) - 16.0f;
                final float z = v * 14.0f;
                final Vec3 p = at.add(ex.scale(x * u)).add(ez.scale(z * u)).add(ey.scale((r.nextDouble() - 0.5) * 0.06));
                final Vec3 vel = ex.scale(0.04 + r.nextDouble() * 0.04)
                        .add(ez.scale(v * 0.012))
                        .add(ey.scale((r.nextDouble() - 0.5) * 0.01))
                        .add(0, 0.004, 0);
                // Every third point, counted over both rows, is a twinkle.
                final boolean twinkle = (k + m) % 3 == 0;
                if (sp.isHoly()) {
                    spawn(twinkle ? "holy_twinkle" : "holy_dust", p, vel, (twinkle ? 0.34f : 0.26f) * vary(),
                            14 + r.nextInt(8), FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, r.nextInt(3));
                } else {
                    spawn(twinkle ? g(sp, "twinkle") : g(sp, "trail"), p, vel,
                            (twinkle ? 0.36f : 0.30f) * vary(), 14 + r.nextInt(8),
                            FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, r.nextInt(3));
                }
            }
        }
        // A flare at the vanish point, then clouds spread across the width just behind it.
        spawn(sp.isHoly() ? "holy_flare" : art(g(sp, "flare"), sp.tier()), at, Vec3.ZERO,
                1.2f * sp.burstScale(), 8, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
        for (int m = 0; m < 4; m++) {
            // Four clouds spread plus or minus 12 units across the width, 0.2 behind the vanish
            // point.
            final Vec3 p = at.add(ez.scale((r.nextDouble() - 0.5) * 24.0 * u)).add(ex.scale(-0.2));
            spawn(sp.isHoly() ? "holy_glow" : g(sp, "cloud"), p, ex.scale(0.01).add(0, 0.006, 0),
                    0.7f * vary(), 14, FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, r.nextInt(3));
        }
    }

    /**
     * A lightning strike at {@code at}: upright bolts and an impact sprite, and when on
     * the floor a ground crack ringed by sparks; then thrown sparks, flickering sparks,
     * twinkles and clouds around the strike point.
     */
    public static void lightningStrike(final FlightSpec sp, final Vec3 at, final Vec3 dir) {
        SIZE = sp.size();
        final FlightSpec.Tier tr = sp.tier();
        final float s = sp.burstScale();
        final RandomSource r = rnd();
        final boolean floor = onFloor(at);
        final Vec3 g = floor ? onGround(at, 0.02) : at;
        // Built along UP, so side() gives horizontal offsets: ey is (0,0,1) and ez is (1,0,0).
        final Frame fr = Frame.along(UP);
        // The wide bolt and the main bolt share one mirror choice, and the plain bolt takes the
        // opposite one.
        final boolean left = r.nextBoolean();
        {
            // With burstScale 1 the main bolt is 4.75 tall.
            final float H = 3.0f + 1.75f * s;
            upright("lightning_bolt_wide", g, H * 0.95f, 0.26f, 0.98f, left, 3, 0);
            upright("lightning_bolt", g, H, 0.26f, 0.98f, left, 6, 1);
            upright("lightning_bolt_plain", g.add(fr.side(r.nextDouble() * Math.PI * 2, 0.2 * s)),
                    H * 0.8f, 0.26f, 0.98f, !left, 4, 4);
            upright("lightning_impact", g, 1.5f * s, 0.49f, 0.90f, r.nextBoolean(), 7, 0);
            if (floor) {
                // A crack lying flat on the ground under the bolt.
                spawn("lightning_fire_crack", onGround(at, 0.03), Vec3.ZERO,
                        2.6f * s, 44, FlightParticle.Course.NONE, FlightParticle.Fade.EARLY,
                        FlightParticle.Mode.FLAT, UP, 8, 1);
                // Sparks ringing the impact just above the ground.
                for (int m = 0; m < 6; m++) {
                    final double a = r.nextDouble() * Math.PI * 2;
                    final double rr = (0.9 + r.nextDouble() * 0.4) * s;
                    spawn("lightning_spark", g.add(Math.cos(a) * rr, 0.10 + r.nextDouble() * 0.30, Math.sin(a) * rr),
                            Vec3.ZERO, (0.24f + 0.06f * s) * vary(), 4 + r.nextInt(3),
                            FlightParticle.Course.NONE, FlightParticle.Fade.NONE, 3 + r.nextInt(8));
                }
            }
        }
        // Sparks thrown outward and upward from the strike point.
        for (int m = 0; m < Math.round(10 * tr.n); m++) {
            final double a = r.nextDouble() * Math.PI * 2;
            // Elevation ranges from 0 to 1.3 rad, so thrown sparks go outward or upward, never
            // downward.
            final double e = r.nextDouble() * 1.3;
            final double v = (0.10 + r.nextDouble() * 0.12) * s;
            spawn("lightning_spark", at.add(0.0, 0.3, 0.0),
                    new Vec3(Math.cos(a) * Math.cos(e) * v, Math.sin(e) * v, Math.sin(a) * Math.cos(e) * v),
                    (0.22f + 0.06f * s) * vary(), 9 + r.nextInt(4), FlightParticle.Course.FIREBALL,
                    FlightParticle.Fade.LATE, r.nextInt(3));
        }
        // Still sparks flickering around and above the strike point.
        for (int m = 0; m < 5; m++) {
            spawn("lightning_spark", at.add(fr.side(r.nextDouble() * Math.PI * 2, (0.3 + r.nextDouble() * 0.9) * s))
                            .add(0.0, r.nextDouble() * 1.4 * s, 0.0),
                    Vec3.ZERO, (0.28f + 0.08f * s) * vary(), 4 + r.nextInt(3),
                    FlightParticle.Course.NONE, FlightParticle.Fade.NONE, 2 + r.nextInt(8));
        }
        // Twinkles drifting up, then clouds at the strike point.
        for (int m = 0; m < 4; m++) {
            spawn(g(sp, "twinkle"), at.add(fr.side(r.nextDouble() * Math.PI * 2, (0.3 + r.nextDouble() * 0.8) * s))
                            .add(0.0, r.nextDouble() * 1.2 * s, 0.0),
                    new Vec3(0, 0.006, 0), 0.18f * vary(), 14, FlightParticle.Course.NONE,
                    FlightParticle.Fade.LATE, 2 + r.nextInt(6));
        }
        for (int m = 0; m < 2; m++) {
            spawn(g(sp, "cloud"), at.add(fr.side(r.nextDouble() * Math.PI * 2, 0.4 * s)).add(0, 0.2, 0),
                    new Vec3(0, 0.004, 0), 0.5f * vary(), 14, FlightParticle.Course.CLOUD,
                    FlightParticle.Fade.EARLY, 1 + r.nextInt(3));
        }
    }

    /** Spawns an upright sprite at {@code foot}, anchored at ({@code au}, {@code av}) and optionally mirrored. */
    static FlightParticle upright(final String family, final Vec3 foot, final float size, final float au,
                                  final float av, final boolean mirror, final int life, final int delay) {
        final FlightParticle fp = spawn(family, foot, Vec3.ZERO, size, life, FlightParticle.Course.NONE,
                FlightParticle.Fade.NONE, FlightParticle.Mode.UPRIGHT, null, 0, delay);
        // spawn may return null. In that case nothing is anchored and null is returned.
        if (fp != null) {
            fp.anchor(au, av, mirror);
        }
        return fp;
    }

    /**
     * Probes for a block along {@code dir}, then straight down, then up, and returns the
     * direction into the first face hit. Falls back to the normalised {@code dir}, or to
     * {@code dir} itself when there is no level or player or {@code dir} is near zero.
     */
    static Vec3 surface(final Vec3 at, final Vec3 dir) {
        final Minecraft mc = Minecraft.getInstance();
        // This early return gives dir unnormalised.
        if (mc.level == null || mc.player == null || dir.lengthSqr() < 1e-6) {
            return dir;
        }
        final Vec3 d = dir.normalize();
        // The probes are tried in order: along dir, then down, then up. The first hit wins.
        for (final Vec3 probe : new Vec3[]{d, new Vec3(0, -1, 0), new Vec3(0, 1, 0)}) {
            // The segment starts 0.6 behind the point, so a block the point already touches or
            // sits just inside is still found.
            final BlockHitResult hit = mc.level.clip(new ClipContext(at.subtract(probe.scale(0.6)),
                    at.add(probe.scale(0.9)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                final Direction face = hit.getDirection();
                // Negating the hit face gives the direction into the block. Hitting a top face
                // yields (0,-1,0).
                return new Vec3(-face.getStepX(), -face.getStepY(), -face.getStepZ());
            }
        }
        return d;
    }

    /** A kick of speed {@code v} mostly sideways to the frame's {@code ex}, with a small backward part. */
    static Vec3 sideways(final Frame fr, final RandomSource r, final double v) {
        final double a = r.nextDouble() * Math.PI * 2;
        // The elevation stays within plus or minus 0.4 rad. The backward part is 0.15v to about
        // 0.36v, so the result is a little longer than v, about 1.01v when e is 0.
        final double e = (r.nextDouble() - 0.5) * 0.8;
        return fr.ey.scale(Math.cos(a) * Math.cos(e) * v)
                .add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v))
                .add(fr.ex.scale(-(0.15 + 0.55 * Math.abs(Math.sin(e))) * v));
    }

}
