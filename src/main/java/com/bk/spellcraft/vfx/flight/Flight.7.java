package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.flight.FlightParticle.Course;
import com.bk.spellcraft.vfx.flight.FlightParticle.Fade;
import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Flight {
    /** Size scale for the current tick. */
    static float SIZE = 1f;
    /**
     * Shared by every position helper; Aftermath swaps it while it ticks and restores it
     * afterwards, so impact scaling never leaks into other scripts.
     */
    private static ImpactSpace impactSpace = new ImpactSpace(Vec3.ZERO, 1f);

    /** Scales positions around an impact origin; a scale of 1 leaves them as they are. */
    record ImpactSpace(Vec3 origin, float scale) {
        Vec3 position(Vec3 point) {
            // A scale of 1 returns the point as is. Otherwise the offset from the origin is
            // scaled: with origin (0,0,0) and scale 2, (1,0,0) becomes (2,0,0).
            return scale == 1f ? point
                    : origin.add(point.subtract(origin).scale(scale));
        }
    }

    /** Orthonormal frame along a direction; the up reference switches for
     * near-vertical directions. */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        static Frame along(Vec3 dir) {
            // A near-zero direction falls back to +x, so the frame is still built from a unit
            // vector.
            Vec3 ex = dir.lengthSqr() < 1.0E-8
                    ? new Vec3(1, 0, 0) : dir.normalize();
            // Near vertical, crossing with world up would give an almost zero vector, so +z is
            // used as the reference instead.
            Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1)
                    : new Vec3(0, 1, 0);
            Vec3 ez = ex.cross(up).normalize();
            // ex and ez are unit and perpendicular, so ez × ex gives a unit ey and the three form
            // an orthonormal frame.
            return new Frame(ex, ez.cross(ex), ez);
        }

        /**
         * Offset perpendicular to ex at angle a and radius r: a = 0 points along ez and a = π/2
         * along ey.
         */
        Vec3 side(double a, double r) {
            return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
        }
    }

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** A ticking effect; {@code tick} returns whether it is still alive. */
    public interface Script { boolean tick(); }

    /** Lingering effects after an impact: fire, holy, or the spec's own families. */
    static final class Aftermath implements Script {
        final FlightSpec sp; final Vec3 at; final Vec3 dir; final Frame fr;
        int since; final float ringScale;
        Aftermath(FlightSpec sp, Vec3 at, Vec3 dir) { this(sp, at, dir, 1f); }
        Aftermath(FlightSpec sp, Vec3 at, Vec3 dir, float ringScale) {
            this.ringScale = ringScale;
            this.sp = sp; this.at = at; this.dir = dir; fr = Frame.along(dir);
        }
        @Override public boolean tick() {
            // The finally block restores the previous space even if tickEffects throws, so nested
            // or later scripts see their own scaling.
            ImpactSpace previous = impactSpace;
            impactSpace = new ImpactSpace(at, sp.impactScale());
            try { return tickEffects(); }
            finally { impactSpace = previous; }
        }
        private boolean tickEffects() {
            SIZE = sp.size();
            since++;
            float af = sp.afterOf(); FlightSpec.Tier tr = sp.tier();
            float s = sp.burstScale();
            RandomSource r = Flight.rnd();
            if (sp.isFire()) {
                boolean alive = false;
                // The window is 12 × afterOf ticks. With afterOf 1.5, since values 1 to 17 keep
                // embers going.
                if (since < 12f * af) {
                    alive = true;
                    if (since % 2 == 0) embers(sp, at, 3, s);
                }
                // Afterburn runs only when the impact is on a floor, and it keeps the effect alive
                // after the ember window has ended.
                if (sp.afterburn() > 0 && since < sp.afterburn()
                        && onFloor(at)) { alive = true;
                    Vec3 g = onGround(at, 0.1);
                    for (int m = 0; m < 3; m++) {
                        double a = r.nextDouble() * Math.PI * 2;
                        double rr = r.nextDouble() * 0.4
                                * (sp.pool() > 0 ? sp.pool() : s);
                        spawn(m == 0 ? "flight_fire_spew" : "fire_flame",
                                g.add(Math.cos(a) * rr, 0, Math.sin(a) * rr),
                                new Vec3(0, 0.03 + r.nextDouble() * 0.03, 0),
                                (0.35f + r.nextFloat() * 0.25f)
                                        * Math.min(s, 1.6f), 14,
                                Course.NONE, Fade.LATE, 0); }
                    if (since % 2 == 0) embers(sp, g, 2, s);
                    if (since % 6 == 3) pillar(g,
                            1.6f + r.nextFloat() * 1.2f, 1f, 1f, false); }
                return alive;
            }
            if (sp.isHoly()) {
                boolean alive = false;
                if (since < 12f * af) { alive = true;
                if (since % 3 == 0) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = (0.2 + r.nextDouble() * 0.5) * s;
                    spawn("holy_twinkle",
                            at.add(fr.side(a, rr)), new Vec3(0, 0.006, 0),
                            0.36f * tr.s, 14); }
                if (since % 2 == 1) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = (0.2 + r.nextDouble() * 0.8) * s;
                    spawn("holy_dust",
                            at.add(fr.side(a, rr)), new Vec3(0, 0.01, 0),
                            0.2f * vary(), 22, Course.NONE, Fade.LATE, 0); }
                // The ring fires once, on tick 6, and is skipped for a floor impact.
                if (since == 6 && !floorImpact(at, dir)) {
                    oriented("holy_ring", at, dir, 1.4f * s * ringScale,
                            Mode.FLAT, 16, 0); }
                }
                return alive; }
            // Default branch for the spec's own families, used when the spec is neither fire nor
            // holy.
            boolean alive = false;
            if (since < 12f * af) {
                alive = true;
                if (since % 2 == 0) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = (0.1 + r.nextDouble() * 0.45) * s;
                    // Trail lifetime scales with afterOf: with afterOf 1 it is 10 to 16 ticks.
                    spawn(g(sp, "trail"),
                            at.add(fr.ex.scale(-r.nextDouble() * 0.3 * s)).add(fr.side(a, rr)),
                            new Vec3(0, 0.006 + r.nextDouble() * 0.006, 0),
                            (0.4f + sp.L() * 0.12f) * tr.s,
                            Math.round((10 + r.nextFloat() * 6) * af));
                }
                if (since % 7 == 3) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = (0.2 + r.nextDouble() * 0.5) * s;
                    spawn(art(g(sp, "twinkle"), tr), at.add(fr.side(a, rr)),
                            new Vec3(0, 0.004, 0),
                            (0.34f + sp.L() * 0.12f) * tr.s, 14);
                }
                if (since == 6 && !floorImpact(at, dir)) {
                    oriented(art(g(sp, "ring"), tr), at, dir, 1.3f * s * ringScale,
                            Mode.FLAT, 16, 0);
                } }
            return alive;
        }
    }

    /** A sustained stream from {@code from} to {@code to} whose particles stay
     * bound to the current line and follow it when re-aimed. */
    public static final class Jet implements Script {
        final FlightSpec sp; final int len; final int density; final int scorch;
        final float cone; final float speed; final float size;
        Vec3 from; Vec3 to; int t; boolean fed;
        private record Bound(FlightParticle p, double a, double e, double v,
                boolean ray) { }
        private final List<Object[]> bound = new ArrayList<>();

        public Jet(FlightSpec sp, Vec3 from, Vec3 to, int len, float cone,
                float speed, int density, float size, int scorch) {
            this.sp = sp; this.from = from; this.to = to; this.len = len;
            this.cone = cone; this.speed = speed; this.density = density;
            this.size = size; this.scorch = scorch;
        }

        public void aim(Vec3 from, Vec3 to) {
            this.from = from; this.to = to; this.fed = true;
        }

        @Override public boolean tick() {
            SIZE = sp.size();
            RandomSource r = Flight.rnd();
            // If from equals to, aim may be zero; Frame.along still returns a usable frame.
            Vec3 aim = to.subtract(from).normalize();
            Frame fr = Frame.along(aim);
            boolean fire = sp.isFire();
            boolean frost = sp.school().art == School.Art.FROST;

            // The cast flash comes before the length check, on the first tick.
            if (t == 0) {
                if (fire) oriented(fire(sp, "fire_cast"), from, aim, 1.6f * Math.max(0.8f, sp.L()), Mode.FLAT, 16, 0);
                spawn(fire ? "fire_flare" : art(g(sp, "flare"), sp.tier()), from, Vec3.ZERO, 1f * sp.L(), 6);
            }
            // t only advances past this check, so once it reaches len every later tick returns
            // false.
            if (t >= len) return false;
            double reach = to.subtract(from).length();

            // bound entries: {particle, distance, angle, spread, speed, ray};
            // each is moved along the current line, dropped once dead or past the target
            Iterator<Object[]> it = bound.iterator();
            while (it.hasNext()) {
                Object[] bd = it.next();
                FlightParticle p = (FlightParticle) bd[0];
                // Each entry travels at its own speed v, in blocks per tick. Entries are dropped
                // once they pass the target by more than half a block.
                double dist = (double) bd[1] + (double) bd[4];
                if (!p.isAlive() || dist > reach + 0.5) { it.remove(); continue; }
                bd[1] = dist;
                double a = (double) bd[2]; double e = (double) bd[3];
                // Each position is rebuilt from the current from and aim, so a re-aim moves bound
                // particles along with the line.
                Vec3 at = from.add(aim.scale(dist * Math.cos(e)))
                        .add(fr.side(a, dist * Math.sin(e)));
                p.bind(at);
                // Ray particles are turned to the new line as well as moved.
                if ((boolean) bd[5]) p.reaim(aim.add(fr.side(a, e)).normalize());
            }

            for (int m = 0; m < density; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double e = r.nextDouble() * cone;
                Vec3 d = aim.add(fr.side(a, e)).normalize();
                double v = speed * (0.85 + r.nextDouble() * 0.3);
                double start = 0.3 + r.nextDouble() * 0.6;
                boolean flame = r.nextDouble() < 0.45;
                boolean ray = false;
                FlightParticle p;
                // Fire never makes rays. Frost turns about a quarter of its would-be rays into
                // frost flakes; other schools turn every flame draw into a ray.
                if (!fire && flame && !(frost && r.nextDouble() < 0.25)) {
                    // a ray segment oriented along d
                    p = spawn(g(sp, "ray"), from.add(d.scale(start)),
                            d.scale(v), size * 2f * vary(), 12,
                            Course.JET, Fade.LATE, Mode.CROSS, d, 0, 0);
                    ray = true;
                } else {
                    String fam = fire
                            ? (flame ? "fire_flame" : "flight_fire_spew")
                            : (flame ? (frost ? "frost_flake"
                                    : g(sp, "trail"))
                                    : art(g(sp, "spew"), sp.tier()));
                    p = spawn(fam, from.add(d.scale(start)),
                            d.scale(v), size * (flame ? 0.8f : 1f)
                            * vary(), flame ? 12 : 16, Course.JET, Fade.LATE, 0);
                }
                // A particle that failed to spawn is not tracked.
                if (p != null) bound.add(new Object[]{p, start, a, e, v, ray});
            }
            // sparkles along the line
            if (t % 2 == 0) {
                // Sparkles fall between 2 and 8 blocks out from the source.
                if (fire) embers(from.add(aim.scale(2 + r.nextDouble() * 6)), 1, 0.6f);
                else spawn(g(sp, "twinkle"),
                        from.add(aim.scale(2 + r.nextDouble() * 6)).add(fr.side(
                        r.nextDouble() * Math.PI * 2, r.nextDouble() * 0.5)),
                        new Vec3(0, 0.01, 0), 0.34f * vary(), 12);
            }
            // smoke or cloud rising at the end of the line
            boolean floor = onFloor(to);
            for (int m = 0; m < (fire ? 4 : 2); m++) {
                // Fire smoke sits 0.2 to 1.3 blocks short of the target, on the source side.
                // Clouds sit 0.1 to 0.5 blocks beyond it.
                Vec3 back = fire ? aim.scale(-0.2 - r.nextDouble() * 1.1)
                        : aim.scale(0.1 + r.nextDouble() * 0.4);
                spawn(fire ? "fire_smoke" : g(sp, "cloud"), to.add(back)
                                .add(0, (floor ? 0.15 : 0.1) + r.nextDouble() * 0.5, 0)
                                .add(fr.ez.scale((r.nextDouble() - 0.5) * 1.8 * sp.L())),
                        aim.scale(fire ? -0.01 : 0.012).add((r.nextDouble() - 0.5) * 0.012,
                                0.035 + r.nextDouble() * 0.03,
                                (r.nextDouble() - 0.5) * 0.02), (fire ? 0.9f : 0.6f) * sp.L()
                                * vary(), 16, Course.SMOKE, Fade.LATE, r.nextInt(4));
            }

            if (fire) {
                // at the scorch tick a crack and lava mark the floor; after that,
                // a fire pillar behind the target every 7 ticks
                if (floor && t == scorch) {
                    Vec3 g = onGround(to, 0.02);
                    // Lifetime len − t + 20 keeps the crack until 20 ticks after the jet ends; the
                    // lava below lasts 40.
                    spawn(fire(sp, "fire_crack"), g, Vec3.ZERO, 2.2f * sp.L(), len - t + 20, Course.NONE, Fade.EARLY, Mode.FLAT, UP, 8, 0);
                    spawn(fire(sp, "fire_lava"), onGround(to, 0.015), Vec3.ZERO, 1.8f * sp.L(), len - t + 40, Course.NONE, Fade.LATE, Mode.FLAT, UP, len - t + 40, 2);
                }
                // Strictly after the scorch tick: with scorch 10, pillars come at ticks 17, 24,
                // 31.
                if (floor && t > scorch && (t - scorch) % 7 == 0) {
                    pillar(onGround(to.add(aim.scale(-0.6))
                            .add(fr.ez.scale((r.nextDouble() - 0.5) * 0.8)), 0),
                            1.4f + r.nextFloat() * 1.2f * sp.L());
                }
            } else {
                // afterglow and ring on the floor every 7 ticks from the scorch tick
                if (floor && t >= scorch && (t - scorch) % 7 == 0) {
                    Vec3 g = onGround(to, 0.03);
                    spawn(g(sp, "afterglow"), g, Vec3.ZERO,
                            2.0f * sp.L(), 40, Course.NONE, Fade.LATE,
                            Mode.FLAT, UP, 40, 0);
                    oriented(art(g(sp, "ring"), sp.tier()), g.add(0, 0.02, 0), UP,
                            2.4f * sp.L(), Mode.FLAT, 16, 0);
                }
            }
            t++;
            return true;
        }
    }

    /**
     * One-shot floor burst scaled by radius R: cracks, outward rays, sparkles, clouds and thrown
     * chips.
     */
    public static void groundShatter(FlightSpec sp, Vec3 at, float R) {
        SIZE = sp.size();
        RandomSource r = rnd();
        Vec3 g0 = at.add(0, 0.03, 0);
        spawn("stone_crack", g0, Vec3.ZERO, R * 1.3f, 40, Course.NONE, Fade.LATE, Mode.FLAT, UP, 6, 0);
        for (int k = 0; k < 6; k++) {
            // Six outer cracks about 60° apart, each jittered by up to 0.5 rad and placed 0.55R to
            // 0.85R out.
            double a = k * Math.PI * 2 / 6 + r.nextDouble() * 0.5;
            double rr = R * (0.55 + r.nextDouble() * 0.3);
            spawn("stone_crack", g0.add(Math.cos(a) * rr, -0.005, Math.sin(a) * rr),
                    Vec3.ZERO, R * (0.5f + r.nextFloat() * 0.25f), 34, Course.NONE, Fade.LATE, Mode.FLAT, UP, 6, 1 + r.nextInt(3));
        }
        // two staggered waves of flat rays pointing outward
        for (int w = 0; w < 2; w++) {
            for (int k = 0; k < 8; k++) {
                // The second wave is turned 0.4 rad and starts 9 ticks later: delays 1 to 3 for
                // the first wave, 10 to 12 for the second.
                double a = k * Math.PI * 2 / 8 + w * 0.4;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                oriented(g(sp, "ray"), at.add(Math.cos(a) * R * 0.45, 0.05, Math.sin(a) * R * 0.45),
                        d, R * 0.8f, Mode.FLAT, 10, 1 + w * 9 + k % 3);
            }
        }
        for (int m = 0; m < 14; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = r.nextDouble() * R;
            spawn(g(sp, "twinkle"),
                    at.add(Math.cos(a) * rr, 0.1, Math.sin(a) * rr),
                    new Vec3(0, 0.015, 0), 0.3f * vary(), 20, Course.NONE, Fade.LATE, 2 + r.nextInt(10));
        }
        for (int m = 0; m < 10; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = R * (0.3 + r.nextDouble() * 0.5);
            spawn(g(sp, "cloud"), at.add(Math.cos(a) * rr, 0.15, Math.sin(a) * rr),
                    new Vec3(Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03), 0.6f * vary(), 16,
                    Course.SMOKE, Fade.LATE, r.nextInt(3));
        }
        // deepslate chips thrown up and outward
        for (int m = 0; m < 24; m++) {
            // Horizontal speed is 0.08 to 0.16 and the upward speed is 0.15 to 0.3; each chip
            // spins about a random unit axis.
            double a = r.nextDouble() * Math.PI * 2; double v = 0.08 + r.nextDouble() * 0.08;
            spawn("deepslate_chip", at.add(0, 0.2, 0),
                    new Vec3(Math.cos(a) * v, 0.15 + r.nextDouble() * 0.15, Math.sin(a) * v),
                    0.07f, 22, Course.CHIP, Fade.LATE, Mode.CUBE,
                    new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).normalize(), -1, 0);
        }
    }

}
