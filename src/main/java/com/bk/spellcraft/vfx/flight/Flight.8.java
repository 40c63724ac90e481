package com.bk.spellcraft.vfx.flight;
import com.bk.spellcraft.client.ReviewedEffectAudio;
import com.bk.spellcraft.vfx.flight.FlightParticle.Course;
import com.bk.spellcraft.vfx.flight.FlightParticle.Fade;
import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Flight {
    /**
     * Mutable and shared by every field; each tick overwrites it with this field's spec size
     * before spawning anything, so it holds whichever field ticked last.
     */
    static float SIZE = 1.0F;

    static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A self-ticking effect. */
    public interface Script {
        /** @return true while it should keep ticking. */
        boolean tick();
    }

    public static final class Field implements Script {
        // which placement a field runs
        public static final int SELF = 0;
        public static final int POOL = 1;
        public static final int SHELL = 2;
        public static final int PULSE = 3;
        public static final int MOON = 4;
        public static final int COLLAPSE = 5;
        public static final int SWARM = 6;
        final FlightSpec sp, big;
        final net.minecraft.world.phys.Vec3 at;
        final int type;
        final int len; int t;
        final float radius, scale, p1, p2;
        final boolean shatter;

        public Field(FlightSpec sp, net.minecraft.world.phys.Vec3 at, int type, int len, float radius, float scale,
                float p1, float p2, boolean shatter) {
            // Scale is floored at 0.3 when sizing the burst spec, so small scales still give a
            // visible burst.
            this.sp = sp; this.at = at; this.type = type; this.len = len; this.radius = radius;
            this.scale = scale; this.p1 = p1; this.p2 = p2; this.shatter = shatter;
            // bursts are built on a spec enlarged by scale
            this.big = FlightSpec.of(sp.school(), sp.tier(), sp.L() * Math.max(0.3f, scale), sp.rw(),
                    0, 0f, sp.burst(), sp.rays());
            // looping school sound while the lasting fields run
            if (type == POOL || type == COLLAPSE || type == SHELL || type == SWARM) {
                // The sound keeps looping only while this field has ticks left and FlightFx still
                // holds it, and it follows the fixed spot.
                ReviewedEffectAudio.loop(sp.school(), () -> t < len && FlightFx.contains(this), () -> at);
            }
        }

        /** A burst scaled by mul. */
        void burst(float mul) {
            // A mul of 1 reuses the prebuilt spec; otherwise mul compounds with the scale already
            // in big, e.g. L 2, scale 0.2 floored to 0.3 gives 0.6, and mul 2.2 gives 1.32.
            FlightSpec b = mul == 1f ? big : FlightSpec.of(sp.school(), sp.tier(), big.L() * mul, sp.rw(), 0, 0f, sp.burst(), sp.rays());
            launchFlash(b, at.add(0, 1, 0), UP);
            landing(b, at.add(0, 0.4, 0), UP, false);
            // Shatter uses the base spec and the unscaled radius times mul, not the enlarged spec.
            if (shatter) groundShatter(sp, at, radius * mul);
        }

        @Override public boolean tick() {
            SIZE = sp.size();
            // t starts at 0 and rises only after the switch, so the body runs for t = 0 to len-1.
            // Events keyed to len-8 or len-10 never fire when len is shorter than that offset.
            if (t >= len) return false;
            RandomSource r = rnd();
            float R = radius;
            FlightSpec.Tier tr = sp.tier();
            switch (type) {
                // SELF: waves of bursts every 14 ticks plus rising twinkles
                case SELF -> {
                    // Waves start at t = 0, 14, 28 and so on, each larger by 0.35, e.g. p1 3 gives
                    // mul 1, 1.35 and 1.7. Waves that start at or past len never fire.
                    int waves = Math.max(1, Math.round(p1));
                    int gap = 14;
                    for (int w = 0; w < waves; w++) {
                        if (t == w * gap) {
                            burst(1.0f + 0.35f * w);
                            // Fire schools with a positive p2 also get a pillar that grows 20% per
                            // wave.
                            if (sp.isFire() && p2 > 0f) pillar(at, p2 * (1f + 0.2f * w));
                        }
                    }
                    // Twinkles every third tick from t 3 until 7 ticks before the end.
                    if (t > 2 && t < len - 6 && t % 3 == 0) {
                        spawn(g(sp, "twinkle"), at.add((r.nextDouble() - 0.5) * R * 1.6, 0.2 + r.nextDouble() * 1.2, (r.nextDouble() - 0.5) * R * 1.6),
                                new Vec3(0, 0.012, 0), 0.35f * vary(), 14);
                    }
                }
                // POOL: ground rings and particles circling in a pool, burst near the end
                case POOL -> {
                    if (t == 0) oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 2.2f, Mode.FLAT, 16, 0);
                    // A fresh random-sized ring every 4 ticks; spawning stops 8 ticks before the
                    // end, where the burst fires.
                    if (t % 4 == 0 && t < len - 8) {
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * (1.2f + r.nextFloat()), Mode.FLAT, 16, 0);
                    }
                    if (t < len - 8) {
                        for (int m = 0; m < 4; m++) {
                            FlightParticle p = spawn(m % 3 == 0 ? g(sp, "spew") : g(sp, "trail"),
                                    at, Vec3.ZERO, 0.36f * vary(), 22 + r.nextInt(6), Course.POOL, Fade.LATE, 0);
                            // Spawn may return null, so only created particles are put in orbit.
                            if (p != null) p.pool(at, r.nextFloat() * (float) Math.PI * 2f, R * (0.7f + r.nextFloat() * 0.5f), 0.1f + r.nextFloat() * 0.35f);
                        }
                    }
                    if (t == len - 8) burst(1.0f);
                }
                // SHELL: particles close into a sphere around the spot, burst when it closes
                case SHELL -> {
                    // Default close is 60% of len, e.g. len 40 closes at t 24.
                    int close = p1 > 0f ? Math.round(p1) : Math.round(len * 0.6f);
                    if (t < close) {
                        for (int m = 0; m < 6; m++) {
                            // Elevation stays within ±0.45π, which keeps points away from the
                            // poles.
                            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
                            Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                            FlightParticle p = spawn(m % 2 == 0 ? g(sp, "trail") : g(sp, "twinkle"),
                                    at.add(0, 1.0, 0).add(d.scale(R)), Vec3.ZERO, 0.34f * vary(),
                                    close - t + 2, Course.SHELL, Fade.LATE, 0);
                            if (p != null) p.shell(at.add(0, 1.0, 0), d, R);
                        }
                    }
                    if (t == close) burst(1.0f);
                }
                // PULSE: growing rings and a flare per beat, burst on the last beat
                case PULSE -> {
                    int every = p1 > 0f ? Math.round(p1) : 8;
                    // Default beat count fills the field, e.g. len 40 and every 8 give beats at t
                    // = 0, 8, 16, 24 and 32.
                    int beats = p2 > 0f ? Math.round(p2) : Math.max(1, len / every);
                    // Beats past the field's length never happen. With an explicit p2, the final
                    // burst fires only if (beats-1)*every < len.
                    if (t % every == 0 && t / every < beats) {
                        int k = t / every;
                        float grow = 1f + k * 0.5f;
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 0.9f * grow, Mode.FLAT, 16, 0);
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 1.5f * grow, Mode.FLAT, 16, 2);
                        // The final beat's flare is 1.6 times larger.
                        spawn(art(g(sp, "flare"), tr), at.add(0, 0.9, 0), Vec3.ZERO, 1.1f * (k == beats - 1 ? 1.6f : 1f), 6);
                        for (int m = 0; m < 10; m++) {
                            double a = r.nextDouble() * Math.PI * 2, rr = R * grow * (0.3 + r.nextDouble() * 0.7);
                            spawn(m % 2 == 0 ? g(sp, "spew") : g(sp, "trail"),
                                    at.add(Math.cos(a) * rr, 0.1 + r.nextDouble() * 0.3, Math.sin(a) * rr),
                                    new Vec3(Math.cos(a) * 0.03, 0.02, Math.sin(a) * 0.03), 0.34f * vary(), 14);
                        }
                        if (k == beats - 1) burst(1.0f);
                    }
                }
                // MOON: a flare hovering above the spot rains particles down, burst near the end
                case MOON -> {
                    // H is the hover height; it defaults to 3.2 when p1 is not positive.
                    float H = p1 > 0f ? p1 : 3.2f;
                    Vec3 up = at.add(0, H, 0);
                    if (t == 0) launchFlash(big, up, UP);
                    if (t < len - 10) {
                        // Flare size oscillates between 0.84 and 1.0 of 1.8.
                        spawn(art(g(sp, "flare"), tr), up, Vec3.ZERO, 1.8f * (0.92f + 0.08f * (float) Math.sin(t * 0.5)), 4);
                        if (t % 2 == 0) {
                            for (int m = 0; m < 3; m++) {
                                double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * R;
                                spawn(m == 0 ? g(sp, "spew") : g(sp, "trail"),
                                        at.add(Math.cos(a) * rr, H - 0.3, Math.sin(a) * rr),
                                        new Vec3(0, -0.06 - r.nextDouble() * 0.04, 0), 0.3f * vary(), 24, Course.NONE, Fade.LATE, 0);
                            }
                        }
                        if (t % 5 == 0) oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 1.6f, Mode.FLAT, 16, 0);
                    }
                    if (t == len - 10) burst(1.0f);
                }
                // COLLAPSE: wells inward for most of the dwell, then detonates
                case COLLAPSE -> {
                    int boom = len - 8;
                    if (t == 0) {
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 2.4f, Mode.FLAT, 16, 0);
                        spawn(art(g(sp, "flare"), tr), at.add(0, 0.9, 0), Vec3.ZERO, 1.2f, 6);
                    }
                    if (t < boom) {
                        // particles circling on the ground
                        for (int m = 0; m < 5; m++) {
                            FlightParticle p = spawn(m % 3 == 0 ? art(g(sp, "spew"), tr) : g(sp, "trail"),
                                    at, Vec3.ZERO, 0.36f * vary(), 18 + r.nextInt(6), Course.POOL, Fade.LATE, 0);
                            if (p != null) p.pool(at, r.nextFloat() * (float) Math.PI * 2f, R * (0.8f + r.nextFloat() * 0.7f), 0.1f + r.nextFloat() * 1.2f);
                        }
                        // particles on a shell around the core
                        for (int m = 0; m < 3; m++) {
                            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * Math.PI * 0.45;
                            Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                            FlightParticle p = spawn(m == 0 ? g(sp, "twinkle") : g(sp, "trail"),
                                    at.add(0, 0.9, 0).add(d.scale(R * 1.3)), Vec3.ZERO, 0.32f * vary(),
                                    14 + r.nextInt(6), Course.SHELL, Fade.LATE, 0);
                            if (p != null) p.shell(at.add(0, 0.9, 0), d, R * 1.3f);
                        }
                        // Float division, so the ring shrinks smoothly from 2.4R at t 0 toward
                        // 0.8R at boom, e.g. 1.6R halfway.
                        if (t % 5 == 0) oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * (2.4f - 1.6f * t / boom), Mode.FLAT, 12, 0);
                        // Flare grows from 0.6 toward 2.0 as t nears boom.
                        if (t % 2 == 0) spawn(art(g(sp, "flare"), tr), at.add(0, 0.9, 0), Vec3.ZERO, (0.6f + 1.4f * t / boom) * vary(), 4);
                        // gravity adds a wider shell of twinkles on odd ticks
                        if (sp.school().art == School.Art.GRAVITY && t % 2 == 1) {
                            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * Math.PI * 0.4;
                            Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                            FlightParticle p = spawn(g(sp, "twinkle"),
                                    at.add(0, 0.9, 0).add(d.scale(R * 1.6)), Vec3.ZERO, 0.4f * vary(),
                                    10 + r.nextInt(4), Course.SHELL, Fade.LATE, 0);
                            if (p != null) p.shell(at.add(0, 0.9, 0), d, R * 1.6f);
                        }
                    }
                    // A negative p2 skips the whole detonation, while the inward phase still
                    // plays.
                    if (t == boom && p2 >= 0f) {
                        // gravity gets a heavier detonation; other schools a spew fountain
                        burst(2.2f);
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.1, 0), UP, R * 4f, Mode.FLAT, 18, 0);
                        if (sp.school().art == School.Art.GRAVITY) {
                            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at.add(0, 0.9, 0), Vec3.ZERO, 3.2f * R, 10, Course.NONE, Fade.LATE, 0);
                            for (int w = 0; w < 3; w++) oriented(art(g(sp, "ring"), tr), at.add(0, 0.1, 0), UP, R * (3f + 1.6f * w), Mode.FLAT, 16, w * 3);
                            for (int m = 0; m < 30; m++) { // sparks thrown outward
                                double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * 1.3, v = 0.14 + r.nextDouble() * 0.16;
                                spawn(g(sp, "twinkle"), at.add(0, 0.6, 0), new Vec3(Math.cos(a) * Math.cos(e) * v, Math.sin(e) * v, Math.sin(a) * Math.cos(e) * v), 0.42f * vary(), 18, Course.FIREBALL, Fade.LATE, r.nextInt(2));
                            }
                            for (int m = 0; m < 12; m++) { // rays spread around the core
                                // Twelve rays spaced π/6 apart with up to 0.3 rad of jitter.
                                // Elevation runs from about -0.27 to 0.63 rad, so most point
                                // upward.
                                double a = m * Math.PI / 6 + r.nextDouble() * 0.3, e = (r.nextDouble() - 0.3) * 0.9;
                                Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                                oriented(g(sp, "ray"), at.add(0, 0.8, 0).add(d.scale(R * 0.8)), d, (1.4f + r.nextFloat() * 0.8f) * R, Mode.CROSS, 9, r.nextInt(3));
                            }
                            for (int m = 0; m < 12; m++) { // rising dust clouds
                                double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * R * 1.2;
                                spawn(g(sp, "cloud"), at.add(Math.cos(a) * rr, 0.3, Math.sin(a) * rr), new Vec3(Math.cos(a) * 0.012, 0.03 + r.nextDouble() * 0.02, Math.sin(a) * 0.012), (0.9f + r.nextFloat() * 0.5f) * R, 30, Course.CLOUD, Fade.LATE, r.nextInt(4));
                            }
                            for (int m = 0; m < 24; m++) { // debris chips
                                double a = r.nextDouble() * Math.PI * 2, v = 0.06 + r.nextDouble() * 0.1;
                                spawn(g(sp, "chip"), at.add(0, 0.3, 0), new Vec3(Math.cos(a) * v, 0.16 + r.nextDouble() * 0.2, Math.sin(a) * v), 0.3f * vary(), 24, Course.CHIP, Fade.NONE, 0);
                            }
                            spawn(g(sp, "afterglow"), at.add(0, 0.05, 0), Vec3.ZERO, 3.4f * R, 36, Course.NONE, Fade.EARLY, Mode.FLAT, UP, 36, 2); // ground afterglow
                        } else for (int m = 0; m < 16; m++) {
                            double a = r.nextDouble() * Math.PI * 2, v = 0.08 + r.nextDouble() * 0.1;
                            spawn(art(g(sp, "spew"), tr), at.add(0, 0.5, 0), new Vec3(Math.cos(a) * v, 0.18 + r.nextDouble() * 0.16, Math.sin(a) * v),
                                    0.5f * vary(), 18, Course.FIREBALL, Fade.LATE, 0);
                        }
                        // tumbling deepslate debris
                        for (int m = 0; m < 28; m++) {
                            double a = r.nextDouble() * Math.PI * 2, v = 0.06 + r.nextDouble() * 0.12;
                            // Fixed size and a random unit axis per chip; the name is used
                            // directly rather than resolved through the school.
                            spawn("deepslate_chip", at.add(0, 0.3, 0), new Vec3(Math.cos(a) * v, 0.2 + r.nextDouble() * 0.22, Math.sin(a) * v), 0.08f, 26, Course.CHIP, Fade.LATE, Mode.CUBE,
                                    new net.minecraft.world.phys.Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).normalize(), -1, 0);
                        }
                    }
                }
                // SWARM: a trickle of particles inside the swarm cloud's current radius
                case SWARM -> {
                    float reach = (float) SwarmCloud.radiusAt(t);
                    for (int m = 0; m < 3; m++) {
                        // A uniform y in [-1, 1] with a uniform azimuth gives points spread evenly
                        // over the sphere.
                        double a = r.nextDouble() * Math.PI * 2, y = r.nextDouble() * 2 - 1, ring = Math.sqrt(1 - y * y);
                        Vec3 q = new Vec3(Math.cos(a) * ring, y, Math.sin(a) * ring); // uniform sphere
                        // Spots fall between 30% and 90% of the cloud's current radius.
                        Vec3 spot = at.add(q.scale(reach * (0.3 + r.nextDouble() * 0.6)));
                        // (-z, x) is perpendicular to the horizontal offset, so particles drift
                        // around the vertical axis with a small vertical share.
                        Vec3 vel = new Vec3(-q.z, 0.12 * q.y, q.x).scale(0.025); // slow swirl
                        spawn(m == 0 ? g(sp, "spew") : g(sp, "trail"), spot, vel,
                                0.24f * vary(), Math.min(10, len - t), Course.NONE, Fade.LATE, 0);
                    }
                }
                // Unknown types place nothing but still tick for len ticks.
                default -> {
                }
            }
            // Returns true even on the last tick; false comes only on the next call, once t has
            // reached len.
            t++;
            return true;
        }
    }
}
