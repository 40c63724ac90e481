package com.bk.spellcraft.vfx.flight;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Flight {

    /** Cast-size multiplier applied to effects. */
    static float SIZE = 1f;

    /** Scales effect positions about the impact origin. */
    record ImpactSpace(Vec3 origin, float scale) {
        Vec3 position(Vec3 point) {
            // Scales the point's offset from origin, so with origin (0,0,0), point (2,0,0) and
            // scale 0.5 the result is (1,0,0); a scale of exactly 1 returns the point unchanged.
            return scale == 1f ? point : origin.add(point.subtract(origin).scale(scale));
        }
    }

    /**
     * Identity space used outside a landing; landing swaps it in and out around each impact.
     */
    private static ImpactSpace impactSpace = new ImpactSpace(Vec3.ZERO, 1f);

    /** Orthonormal frame built around the travel direction. */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        static Frame along(Vec3 dir) {
            // A near-zero direction falls back to +X so normalize never divides by about zero.
            Vec3 ex = dir.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dir.normalize();
            // Near-vertical travel (|y| > 0.95) would make the cross with world up tiny and
            // unstable, so Z is used as the reference instead.
            Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 ez = ex.cross(up).normalize();
            // ez and ex are unit and perpendicular, so their cross product is already unit length
            // and needs no normalize.
            Vec3 ey = ez.cross(ex);
            return new Frame(ex, ey, ez);
        }

        /** Point at angle a around the frame axis, at radius r. */
        Vec3 side(double a, double r) {
            // Lies in the plane across the travel axis: a = 0 gives ez * r and a = PI/2 gives ey *
            // r.
            return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
        }
    }

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Wind trail: wisps and cloud puffs spread along the recorded flight path. */
    private static void windTrail(FlightSpec sp, List<Vec3> hist, Vec3 dir, Vec3 motion, boolean sat) {
        RandomSource r = rnd();
        Frame fr = Frame.along(dir);
        // With tilt 0 the span is ez; raising tilt turns it toward -ey.
        Vec3 span = fr.ey.scale(-Math.sin(sp.tilt())).add(fr.ez.scale(Math.cos(sp.tilt())));
        // A saturated trail emits one wisp; otherwise at least two. For example trail 2 and tier n
        // 1 give round(3) = 3.
        int n = sat ? 1 : Math.max(2, Math.round(sp.trail() * sp.tier().n * 1.5f));
        for (int m = 0; m < n; m++) {
            // weighted toward the start of the recorded path
            int i = Math.min(hist.size() - 2, (int) (Math.pow(r.nextDouble(), 1.6) * (hist.size() - 1)));
            // hist needs at least two points; the index is kept at or below size - 2, so i + 1 is
            // always in range.
            Vec3 at = hist.get(i).lerp(hist.get(i + 1), r.nextDouble());
            double w = r.nextDouble() * 2 - 1;
            if (sp.figure().curve > 0) {
                // p traces a half circle over w in [-1, 1]; the max guards against a slightly
                // negative value from rounding.
                double c = sp.figure().curve, p = Math.sqrt(Math.max(0, 1 - w * w));
                // curved figures bend the span back along the travel axis
                double x = 13 - 20 * c + 20 * c * p - (2 + 6 * p) * c * 0.5;
                // Offsets are in 1/32 of a body length. With curve 1 the middle (w = 0, p = 1)
                // sits at x = 9 and the tips (w = ±1, p = 0) at x = -8.
                at = at.add(span.scale(w * 14.0 * sp.bodyL() / 32.0)).add(fr.ex.scale(x * sp.bodyL() / 32.0));
            } else {
                at = at.add(span.scale(w * sp.rw() * 0.5));
            }
            // Size multiplier grows linearly with the tier's s, starting from 0.7.
            float mul = 0.7f + 0.3f * sp.tier().s;
            Vec3 vel = motion.scale(0.24).add(span.scale(w * 0.012)).add(0, 0.001, 0);
            spawn("wind_wisp", at, vel, (0.32f + sp.L() * 0.08f) * mul * vary(),
                    14 + r.nextInt(7), FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
            // Every other wisp adds a cloud, so three wisps bring two clouds.
            if (m % 2 == 0) {
                spawn("wind_cloud", at, vel.scale(0.65), (0.5f + sp.L() * 0.1f) * mul * vary(),
                        18 + r.nextInt(7), FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, 0);
            }
        }
    }

    /** Wind landing: a ring of puffs spreading out around the impact point. */
    private static void windLanding(FlightSpec sp, Vec3 at, Vec3 dir, boolean small) {
        RandomSource r = rnd();
        Frame fr = Frame.along(dir);
        // The burst scale is floored at 0.35, and small landings shrink to 65%.
        float s = Math.max(0.35f, sp.burstScale()) * (small ? 0.65f : 1f);
        // At least six puffs. With tier n 1 that is 16, or 8 when small.
        int n = Math.max(6, Math.round((small ? 8 : 16) * sp.tier().n));
        for (int m = 0; m < n; m++) {
            // Each puff keeps its own 1/n slot of the circle, jittered by at most half a slot.
            // With n = 16 the slot is 22.5 degrees and the jitter reaches 11.25.
            double a = Math.PI * 2 * (m + r.nextDouble() * 0.5) / n;
            Vec3 out = fr.side(a, 1);
            Vec3 p = at.add(out.scale((0.08 + r.nextDouble() * 0.12) * s));
            // The small pull along -ex drifts the ring back against the travel direction.
            Vec3 v = out.scale((0.07 + r.nextDouble() * 0.07) * s).subtract(fr.ex.scale(0.025 * s));
            // Every third puff is a cloud, and the last argument cycles 0, 1, 2 with m.
            spawn(m % 3 == 0 ? "wind_cloud" : "wind_puff", p, v, (0.38f + r.nextFloat() * 0.26f) * s,
                    16 + r.nextInt(9), FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, m % 3);
        }
        // one central cloud anchors the ring
        spawn("wind_cloud", at, fr.ex.scale(-0.015), 0.9f * s, 20, FlightParticle.Course.CLOUD,
                FlightParticle.Fade.EARLY, 0);
    }

    /** Plays a cast's landing effect. */
    public static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small) {
        landing(sp, at, dir, small, 0);
    }

    static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife) {
        landing(sp, at, dir, small, ringFrameLife, 1f);
    }

    /** @param ringScale multiplies the blast ring sizes only; invalid values fall back to 1. */
    static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife, float ringScale) {
        // NaN, infinite, zero and negative scales all become 1.
        if (!Float.isFinite(ringScale) || ringScale <= 0) ringScale = 1f;
        // align with the struck surface and pull the origin slightly back off it
        dir = surface(at, dir);
        // Backs the origin 0.05 off the surface along the aligned direction.
        at = at.subtract(dir.scale(0.05));
        // Saved and restored in finally so a nested landing, or a throw inside the effects, never
        // leaves an impact's origin and scale in place for later effects.
        ImpactSpace previousImpactSpace = impactSpace;
        // While landingEffects runs, the impact space is centred on the backed-off point and uses
        // the spec's impact scale.
        impactSpace = new ImpactSpace(at, sp.impactScale());
        try {
            landingEffects(sp, at, dir, small, ringFrameLife, ringScale);
        } finally {
            impactSpace = previousImpactSpace;
        }
    }

    private static void landingEffects(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife, float ringScale) {
        // Set for each landing and not restored afterwards, so the value carries into later code.
        SIZE = sp.size();
        // Wind has its own ring and queues no Aftermath, unless the spec renders as fire.
        if (sp.school() == School.WIND && !sp.fxFire()) {
            windLanding(sp, at, dir, small);
            return;
        }
        // Full-size fire, holy and lightning hits each use a dedicated effect plus an Aftermath;
        // small ones fall through to the generic path below.
        if (sp.isFire() && !small) {
            fireLanding(sp, at, dir, ringFrameLife);
            FlightFx.add(new Aftermath(sp, at, dir, ringScale));
            return;
        }
        if (sp.isHoly() && !small) {
            holyLanding(sp, at, dir);
            FlightFx.add(new Aftermath(sp, at, dir, ringScale));
            return;
        }
        if (sp.school().art == School.Art.LIGHTNING && !small) {
            lightningStrike(sp, at, dir);
            FlightFx.add(new Aftermath(sp, at, dir, ringScale));
            return;
        }

        FlightSpec.Tier tr = sp.tier();
        // A small fizzle scales from body length, and a full hit uses the burst scale.
        float s = small ? sp.bodyL() * 0.45f : sp.burstScale();
        float af = sp.afterOf();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();

        spawn(sp.isHoly() ? "holy_flare" : art(g(sp, "flare"), tr), at, Vec3.ZERO, (small ? 1.0f : 0.9f) * s, 6);
        if (small) {
            // a fizzle sheds a few motes back against the travel direction
            for (int m = 0; m < 4; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                // Elevation is biased upward and ranges from -0.36 to 0.84 radians.
                double e = (r.nextDouble() - 0.3) * 1.2;
                double v = 0.05 + r.nextDouble() * 0.06;
                // The ex component is never positive, so every mote moves backward or sideways.
                Vec3 vel = fr.ex.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * 0.6)
                        .add(fr.ey.scale(Math.sin(e) * v)).add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v));
                if (sp.isHoly()) {
                    spawn("holy_mote", at, vel, 0.3f + s * 0.2f, 12, FlightParticle.Course.NONE,
                            FlightParticle.Fade.LATE, 0);
                } else {
                    spawn(g(sp, "spew"), at, vel, 0.3f + s * 0.2f, 12);
                }
            }
            // Fizzles stop here, with no rings, school extras or Aftermath.
            return;
        }
        // surface hits crack the ground; air bursts get blast rings along the travel plane
        if (floorImpact(at, dir)) {
            groundCrack(sp, at, 2.6f * s, 44, 8, 0);
        } else {
            oriented(art(g(sp, "ring"), tr), at, dir, 2.4f * s * ringScale, FlightParticle.Mode.FLAT, 16, 0);
            oriented(art(g(sp, "ring"), tr), at, dir, 1.6f * s * ringScale, FlightParticle.Mode.FLAT, 16, 3);
        }
        if (sp.school().art == School.Art.DARK) {
            boolean floor = onFloor(at);
            // On the floor the rift lies flat facing up; in the air it faces the travel direction.
            spawn("dark_rift", floor ? onGround(at, 0.03) : at, Vec3.ZERO, 2.6f * s, 26,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT,
                    floor ? UP : dir, 26, 0);
            // smaller, later rifts scattered around the main one
            for (int m = 0; m < 2; m++) {
                spawn("dark_rift", (floor ? onGround(at, 0.02) : at).add(
                                fr.side(r.nextDouble() * Math.PI * 2, 0.5 * s)), Vec3.ZERO, 1.3f * s * vary(),
                        20, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT,
                        floor ? UP : dir, 20, 2 + r.nextInt(3));
            }
            // tendrils rooted at the impact, rising outward on the floor
            Vec3 root = floor ? onGround(at, 0.12) : at;
            for (int m = 0; m < 4 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                Vec3 d = floor
                        ? new Vec3(Math.cos(a), 0.12 + r.nextDouble() * 0.35, Math.sin(a)).normalize()
                        : fr.side(a, 1).add(fr.ex.scale(-0.35)).normalize();
                float len = (1.5f + r.nextFloat() * 0.9f) * s;
                oriented("dark_tendril", root.add(d.scale(len * 0.5)), d, len, FlightParticle.Mode.CROSS,
                        20 + r.nextInt(6), 2 + r.nextInt(5));
            }
            for (int m = 0; m < 4 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = (0.5 + r.nextDouble() * 1.0) * s;
                spawn("dark_eye", at.add(fr.side(a, rr)).add(0, (0.2 + r.nextDouble() * 1.1) * s, 0),
                        new Vec3(0, 0.003, 0), (0.24f + 0.08f * s) * vary(), 30 + r.nextInt(12),
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 4 + r.nextInt(10));
            }
            for (int m = 0; m < 3 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.7 * s;
                spawn(g(sp, "cloud"), at.add(fr.side(a, rr)),
                        fr.side(a, 0.004).add(0, 0.008 + r.nextDouble() * 0.006, 0), (1.0f + 0.5f * s) * vary(),
                        30 + r.nextInt(10), FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, r.nextInt(6));
            }
            for (int m = 0; m < Math.round(6 * tr.n) + 3; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.5 * s;
                spawn("dark_soul", at.add(fr.side(a, rr)),
                        fr.side(a, 0.012).add(0, 0.02 + r.nextDouble() * 0.015, 0), (0.32f + 0.16f * s) * vary(),
                        30 + r.nextInt(10), FlightParticle.Course.NONE, FlightParticle.Fade.LATE, r.nextInt(4));
            }
        }
        if (sp.school().art == School.Art.BLOOD) {
            // Always uses the HUGE tier flare, whatever the cast's tier.
            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at, Vec3.ZERO, 2.4f * s, 7,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            for (int m = 0; m < Math.round(18 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double e = (r.nextDouble() - 0.1) * 1.3;
                double v = (0.12 + r.nextDouble() * 0.14) * s;
                spawn(g(sp, "trail"), at,
                        fr.ex.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * 0.4)
                                .add(fr.ey.scale(Math.sin(e) * v))
                                .add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v)), (0.28f + sp.L() * 0.06f) * vary(), 26,
                        FlightParticle.Course.CHIP, FlightParticle.Fade.NONE, 0);
            }
            for (int m = 0; m < Math.round(12 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double e = (r.nextDouble() - 0.2) * 1.4;
                double v = (0.1 + r.nextDouble() * 0.12) * s;
                spawn("blood_flame", at,
                        fr.ex.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * 0.4)
                                .add(fr.ey.scale(Math.sin(e) * v))
                                .add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v)), (0.3f + sp.L() * 0.05f) * vary(), 14,
                        FlightParticle.Course.FIREBALL, FlightParticle.Fade.LATE, r.nextInt(2));
            }
            for (int m = 0; m < 3 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.6 * s;
                spawn(g(sp, "cloud"), at.add(fr.side(a, rr)),
                        fr.side(a, 0.005).add(0, 0.012 + r.nextDouble() * 0.008, 0), (0.9f + 0.4f * s) * vary(),
                        24, FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 2 + r.nextInt(4));
            }
            // The pool and ring appear only when the impact is on the floor.
            if (onFloor(at)) {
                // a pool and ring laid flat on the floor
                spawn(g(sp, "afterglow"), onGround(at, 0.02), Vec3.ZERO, 3.2f * s, 60, FlightParticle.Course.NONE,
                        FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT, UP, 60, 3);
                oriented(art(g(sp, "ring"), tr), onGround(at, 0.04), UP, 3.6f * s, FlightParticle.Mode.FLAT, 14, 2);
            }
        }
        if (sp.school().art == School.Art.GRAVITY) {
            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at, Vec3.ZERO, 2.4f * s, 9,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 1);
            oriented(art(g(sp, "ring"), tr), at, dir, 3.6f * s, FlightParticle.Mode.FLAT, 14, 2);
            oriented(art(g(sp, "ring"), tr), at, dir, 2.6f * s, FlightParticle.Mode.FLAT, 14, 5);
            for (int m = 0; m < Math.round(12 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double e = (r.nextDouble() - 0.3) * 1.4;
                double v = (0.1 + r.nextDouble() * 0.14) * s;
                spawn(g(sp, "twinkle"), at,
                        fr.ex.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * 0.5)
                                .add(fr.ey.scale(Math.sin(e) * v))
                                .add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v)), 0.4f * vary(), 16,
                        FlightParticle.Course.FIREBALL, FlightParticle.Fade.LATE, r.nextInt(3));
            }
            for (int m = 0; m < 3; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                spawn(g(sp, "cloud"), at.add(fr.side(a, 0.4 * s)), fr.side(a, 0.006).add(0, 0.01, 0),
                        (1.0f + 0.4f * s) * vary(), 26,
                        FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 3 + r.nextInt(4));
            }
        }
        if (sp.school().art == School.Art.ROT) {
            for (int m = 0; m < Math.round(6 * tr.n) + 3; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.5 * s;
                spawn("rot_butterfly", at.add(fr.side(a, rr)),
                        fr.side(a, 0.02).add(0, 0.015 + r.nextDouble() * 0.01, 0), (0.34f + 0.12f * s) * vary(),
                        40 + r.nextInt(12), FlightParticle.Course.FLUTTER, FlightParticle.Fade.LATE, r.nextInt(5));
            }
        }
        // rays fan out, biased back against the travel direction
        for (int i = 0; i < Math.round(sp.rays() * tr.n); i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Elevation spans ±0.45 PI, just short of straight along the axis.
            double e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
            // The ex term is never positive, so rays lean backward, by up to 0.9 of the axis.
            Vec3 d = fr.ex.scale(-Math.abs(Math.sin(e)) * 0.7 - r.nextDouble() * 0.2)
                    .add(fr.ey.scale(Math.cos(e) * Math.sin(a)))
                    .add(fr.ez.scale(Math.cos(e) * Math.cos(a)));
            oriented(g(sp, "ray"), at, d, (0.9f + r.nextFloat() * 0.5f) * s, FlightParticle.Mode.CROSS, 8, r.nextInt(3));
        }
        // glint and holy casts skip the spew burst
        int burst = sp.school().art == School.Art.GLINT || sp.school() == School.HOLY ? 0 : Math.round(sp.burst() * tr.n * 1.5f);
        for (int m = 0; m < burst; m++) {
            double v = (0.06 + r.nextDouble() * 0.09) * (0.6 + 0.4 * tr.s);
            spawn(art(g(sp, "spew"), tr), at, sideways(fr, r, v),
                    (0.42f + sp.L() * 0.1f) * tr.s, Math.round(14 * af));
        }
        // shattering casts throw more, larger and longer-lived chips
        int chips = Math.round(sp.burst() * tr.n / 2f) + sp.shatter();
        for (int m = 0; m < chips; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Shattering casts throw chips 1.6 times faster.
            double v = (0.05 + r.nextDouble() * 0.06) * (sp.shatter() > 0 ? 1.6 : 1);
            spawn(g(sp, "chip"), at,
                    fr.ex.scale(-Math.abs(Math.cos(a)) * v * 0.5)
                            .add(0, 0.05 + r.nextDouble() * 0.05, Math.sin(a) * v),
                    (0.2f + sp.L() * 0.04f) * (sp.shatter() > 0 ? 1.4f : 1), sp.shatter() > 0 ? 16 : 10,
                    FlightParticle.Course.CHIP, FlightParticle.Fade.NONE, 0);
        }
        spawn(art(g(sp, "twinkle"), tr), at, Vec3.ZERO, 0.7f * s, 16);

        // Always at least one cloud. For example L 1 and tier n 1 give round(1.8) = 2.
        int clouds = Math.max(1, Math.round((1.0f + sp.L() * 0.8f) * (0.5f + 0.5f * tr.n)));
        // Cloud size and drift stop growing past a scale of 1.3.
        float cs = Math.min(s, 1.3f);
        for (int m = 0; m < clouds; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = (0.15 + r.nextDouble() * 0.5) * s;
            Vec3 p = at.add(fr.ex.scale(-(0.1 + r.nextDouble() * 0.4) * s)).add(fr.side(a, rr));
            spawn(g(sp, "cloud"), p,
                    fr.ex.scale(-0.004 * cs).add(0, 0.003 + r.nextDouble() * 0.003, (r.nextDouble() - 0.5) * 0.004),
                    (0.7f + r.nextFloat() * 0.5f) * cs, Math.round(22 * af), FlightParticle.Course.CLOUD,
                    FlightParticle.Fade.EARLY, r.nextInt(3));
        }

        // glint and holy afterglows are drawn as camera-facing crosses
        if (sp.school() != School.GLINT && sp.school() != School.HOLY) {
            spawn(g(sp, "afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 2.2f * s,
                    Math.round(20 * af), FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, 0);
        } else {
            // The null direction goes with camera-facing crosses, which need no orientation.
            spawn(g(sp, "afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 2.2f * s,
                    Math.round(20 * af), FlightParticle.Course.NONE, FlightParticle.Fade.EARLY,
                    FlightParticle.Mode.BILLBOARD_CROSS, null, 0, 0);
        }

        // Reached only by full-size generic hits; the early returns above queue their own
        // Aftermath or none.
        FlightFx.add(new Aftermath(sp, at, dir, ringScale));
    }

    /** Fire landing without a ring frame life override. */
    public static void fireLanding(FlightSpec sp, Vec3 at, Vec3 dir) {
        // 0 means no ring frame life override.
        fireLanding(sp, at, dir, 0);
    }
}
