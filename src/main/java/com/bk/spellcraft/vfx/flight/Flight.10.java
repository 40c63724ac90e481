package com.bk.spellcraft.vfx.flight;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.BOMB;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.CHIP;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.CLOUD;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.GEYSER;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.SMOKE;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.EARLY;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.LATE;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.NONE;

import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Flight {
    /**
     * Shared by every effect, not held per instance, so each Surge tick resets it from its own
     * spec before spawning anything.
     */
    static float SIZE = 1.0F;

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** An effect that animates over ticks; returns false when it is done. */
    public interface Script {
        boolean tick();
    }


    // ════════════════════════════════════════════════════════════════════════
    // SURGE — ground eruption at a landing site
    // ════════════════════════════════════════════════════════════════════════

    public static final class Surge implements Script {
        final FlightSpec sp; final Vec3 site; final Vec3 forward;
        final int rise, hold, sink; final float scale;
        int age;

        // true when a crack is already drawn under the landing, so birth() skips its own
        final boolean landingCrackPresent;

        public Surge(FlightSpec sp, Vec3 site, int rise, int hold, int sink, float scale) {
            // With forward left as UP, surge() never spawns its side flames, because that
            // direction is vertical.
            this(sp, site, rise, hold, sink, scale, UP);
        }

        public Surge(FlightSpec sp, Vec3 site, int rise, int hold, int sink, float scale, Vec3 forward) {
            this(sp, site, rise, hold, sink, scale, forward, false);
        }

        public Surge(FlightSpec sp, Vec3 site, int rise, int hold, int sink, float scale,
                     Vec3 forward, boolean landingCrackPresent) {
            this.landingCrackPresent = landingCrackPresent;
            this.sp = sp; this.site = site; this.rise = rise; this.hold = hold;
            this.sink = sink; this.scale = scale; this.forward = forward;
        }

        /**
         * Timeline: birth at age 0, then the main surge at age rise, then pulses during hold. With
         * rise=4, hold=10 and sink=6, a 0.45 surge fires at age 9 and idle() runs at ages 5-8 and
         * 10-13.
         */
        @Override public boolean tick() {
            SIZE = sp.size();
            // With rise 0, birth and the main surge both happen on the first tick.
            if (age == 0) birth();
            if (age == rise)                        surge(scale);
            else if (age > rise && age < rise + hold && scale >= 1f) {
                // Pulse ages count from rise, so the main surge tick never repeats here. Nothing
                // spawns during sink, and with scale below 1 nothing spawns during hold either.
                if ((age - rise) % 5 == 0) surge(0.45f * scale); else idle();
            }
            age++;
            // Increment comes before the test, so the tick at age rise + hold + sink still returns
            // true and the next returns false. The example above runs 21 calls and stops at age
            // 20.
            return age <= rise + hold + sink;
        }

        void birth() {
            RandomSource r = rnd();
            Vec3 base = site.add(0, 0.02, 0);
            // The crack gets size 2.56 (w * 1.6) and outlives the effect by 2 ticks when quick, 6
            // otherwise.
            int life = rise + hold + sink;
            float w = 1.6f;
            boolean quick = scale < 1f;

            // a crack under the landing, unless one is already there
            if (!landingCrackPresent) groundCrack(sp, site, w * 1.6f,
                    life + (quick ? 2 : 6), quick ? 4 : 6, 0);

            if (sp.isFire()) {
                // drawn smoke that paints in and lingers a touch
                for (int m = 0; m < 3; m++) spawn(fire(sp, "fire_smoke"),
                        base.add((r.nextDouble() - .5) * .6, .15, (r.nextDouble() - .5) * .6),
                        new Vec3((r.nextDouble() - .5) * .01, .03, (r.nextDouble() - .5) * .01),
                        .6f * vary(), 14, SMOKE, LATE, r.nextInt(2));
                embers(base, 6, 1f);
            } else {
                // stone chips, a wisp of dust, twinkles
                for (int m = 0; m < 6; m++) {
                    double an = r.nextDouble() * Math.PI * 2, v = .05 + r.nextDouble() * .06;
                    spawn(g(sp, "chip"), base.add(Math.cos(an) * .2, .1, Math.sin(an) * .2),
                            new Vec3(Math.cos(an) * v * .5, .08 + r.nextDouble() * .06, Math.sin(an) * v * .5),
                            .22f, 14, CHIP, NONE, 0);
                }
                for (int m = 0; m < 2; m++) spawn(g(sp, "cloud"),
                        base.add((r.nextDouble() - .5) * .6, .2, (r.nextDouble() - .5) * .6),
                        new Vec3((r.nextDouble() - .5) * .01, .012, (r.nextDouble() - .5) * .01),
                        .9f * vary(), 16, CLOUD, EARLY, 0);
                for (int m = 0; m < 3; m++) spawn(g(sp, "twinkle"),
                        base.add((r.nextDouble() - .5) * .8, .2 + r.nextDouble() * .4, (r.nextDouble() - .5) * .8),
                        new Vec3(0, .004, 0), .4f, 12);
            }
        }

        void surge(float strength) {
            RandomSource r = rnd();
            Vec3 base = site.add(0, 0.05, 0);
            // a small surge gets a shorter, quicker column
            boolean quick = scale < 1f;
            if (sp.isFire()) {
                // a short flame column for the pop
                pillar(site, (quick ? 2.0f : 2.4f) + 1.2f * strength, strength,
                        quick ? 0.7f : 1.0f, false);

                // flames streaming out to both sides of the flight direction,
                // unless that direction is near vertical
                if (Math.abs(forward.y) < 0.9) {
                    // This is the horizontal perpendicular to forward. The |forward.y| < 0.9 check
                    // keeps its length away from zero before normalizing: for a unit forward it is
                    // at least about 0.44.
                    Vec3 side = new Vec3(-forward.z, 0, forward.x).normalize();
                    // The count scales with strength: 8 for the main surge at scale 1, and
                    // round(3.6) = 4 for a 0.45 pulse.
                    for (int m = 0; m < Math.round(8 * strength); m++) {
                        // Sides alternate, so an even count splits evenly and an odd count puts
                        // the extra flame on the + side.
                        int edge = (m % 2 == 0) ? 1 : -1;
                        double v = .05 + r.nextDouble() * .04;
                        spawn(fire(sp, "fire_flame"), base.add(forward.scale((r.nextDouble() - .5) * .5))
                                        .add(side.scale(edge * .1)).add(0, r.nextDouble() * .2, 0),
                                side.scale(edge * v).add(forward.scale((r.nextDouble() - .5) * .01))
                                        .add(0, .03 + r.nextDouble() * .03, 0),
                                .3f + r.nextFloat() * .12f, 12, GEYSER, LATE, r.nextInt(3));
                    }
                }

                for (int m = 0; m < Math.round(8 * strength); m++) {
                    double an = r.nextDouble() * Math.PI * 2, v = .04 + r.nextDouble() * .07;
                    double up = .16 + r.nextDouble() * .12;
                    // Two in every three are embers and one is a flame.
                    boolean ember = (m % 3) != 0;
                    spawn(ember ? "fire_ember" : "fire_flame", base,
                            new Vec3(Math.cos(an) * v, up, Math.sin(an) * v),
                            (ember ? .26f : .4f) * vary(), ember ? 26 + r.nextInt(8) : 14,
                            BOMB, LATE, 0);
                }
                // smoke drifting up above the column
                for (int m = 0; m < 3; m++) spawn(fire(sp, "fire_smoke"),
                        base.add((r.nextDouble() - .5) * .4, 1.6 + m * .5, (r.nextDouble() - .5) * .4),
                        new Vec3((r.nextDouble() - .5) * .008, .035, (r.nextDouble() - .5) * .008),
                        (.7f + .4f * strength) * vary(), 16, SMOKE, LATE, 4 + m * 3);
            } else {
                FlightSpec.Tier tr = sp.tier();
                // tr only picks the spew art; the other pieces here ignore the tier.
                spawn(g(sp, "flare"), base.add(0, .4, 0), Vec3.ZERO, 1.3f * strength, 6);
                // earthen spew shooting up, then trails, chips, dust and twinkles
                for (int m = 0; m < Math.round(18 * strength); m++) {
                    double an = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .2;
                    // Speed also scales with strength, by a factor of 1.0 at full strength and
                    // 0.78 for a 0.45 pulse. The spew count is 18 at strength 1 and round(8.1) = 8
                    // at 0.45.
                    double v = (.22 + r.nextDouble() * .18) * (0.6 + 0.4 * strength);
                    spawn(art(g(sp, "spew"), tr), base.add(Math.cos(an) * rr, 0, Math.sin(an) * rr),
                            new Vec3(Math.cos(an) * .02, v, Math.sin(an) * .02),
                            .62f * vary(), 16, GEYSER, NONE, r.nextInt(4));
                }
                for (int m = 0; m < Math.round(8 * strength); m++) {
                    double an = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .35;
                    spawn(g(sp, "trail"), base.add(Math.cos(an) * rr, .2, Math.sin(an) * rr),
                            new Vec3(Math.cos(an) * .012, .03 + r.nextDouble() * .03, Math.sin(an) * .012),
                            .62f * vary(), 22 + r.nextInt(10));
                }
                for (int m = 0; m < Math.round(8 * strength); m++) {
                    double an = r.nextDouble() * Math.PI * 2, v = .04 + r.nextDouble() * .07;
                    spawn(g(sp, "chip"), base,
                            new Vec3(Math.cos(an) * v, .16 + r.nextDouble() * .12, Math.sin(an) * v),
                            .24f * vary(), 26 + r.nextInt(8), BOMB, NONE, 0);
                }
                for (int m = 0; m < 2; m++) spawn(g(sp, "cloud"),
                        base.add((r.nextDouble() - .5) * .3, 1.4 + m * .4, (r.nextDouble() - .5) * .3),
                        new Vec3(0, .02, 0), (.8f + .4f * strength) * vary(), 16, CLOUD, EARLY, 2 + m * 3);
                for (int m = 0; m < 3; m++) spawn(g(sp, "twinkle"),
                        base.add((r.nextDouble() - .5) * .8, .3 + r.nextDouble() * 1.2, (r.nextDouble() - .5) * .8),
                        new Vec3(0, .01, 0), .4f * vary(), 12);
            }
        }

        void idle() {
            RandomSource r = rnd();
            Vec3 base = site.add(0, 0.05, 0);
            if (sp.isFire()) {
                for (int m = 0; m < 2; m++) {
                    double an = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .3;
                    spawn(fire(sp, "fire_flame"), base.add(Math.cos(an) * rr, 0, Math.sin(an) * rr),
                            new Vec3(0, .07 + r.nextDouble() * .05, 0), .42f * vary(), 12, GEYSER, LATE, 0);
                }
                if (age % 3 == 0) spawn(fire(sp, "fire_smoke"), base.add(0, 1.2, 0),
                        new Vec3(0, .035, 0), .6f * vary(), 15, SMOKE, LATE, 0);
                if (age % 2 == 0) embers(base, 1, .6f);
            } else {
                spawn(g(sp, "trail"), base.add((r.nextDouble() - .5) * .4, .1, (r.nextDouble() - .5) * .4),
                        new Vec3(0, .03 + r.nextDouble() * .02, 0), .45f * vary(), 20);
                if (age % 4 == 0) spawn(g(sp, "twinkle"), base.add(0, .6, 0), new Vec3(0, .01, 0), .4f, 12);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // ROCKS AND CHIPS
    // ════════════════════════════════════════════════════════════════════════

    /** Throws {@code n} rock cubes up and out from just above {@code base}. */
    public static void rocks(Vec3 base, int n) {
        RandomSource r = rnd();
        // An n of zero or less throws nothing.
        for (int m = 0; m < n; m++) {
            double an = r.nextDouble() * Math.PI * 2, v = .03 + r.nextDouble() * .07;
            double up = .16 + r.nextDouble() * .16;             // kick up first
            spawn("rock", base.add(0, .2, 0),
                    new Vec3(Math.cos(an) * v, up, Math.sin(an) * v),
                    .1f + r.nextFloat() * .14f, 44 + r.nextInt(12),
                    BOMB, NONE, Mode.CUBE, null, 0, 0);
        }
    }

    /** Deepslate chips popping outward from both edges of a strip along {@code forward}, at each
     *  rank (a fraction of {@code halfWidth}) across it: {@code n} thrown chips plus two low ones per spot. */
    public static void chips(Vec3 at, Vec3 forward, float halfWidth, float[] ranks, int n) {
        RandomSource r = rnd();
        // side is not normalized, so edge offsets are rank * halfWidth times forward's horizontal
        // length. They equal halfWidth exactly only for a horizontal unit forward.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // Runs edge = -1 and then +1 only, for 2 * ranks.length * (n + 2) chips in total, and none
        // when ranks is empty.
        for (int edge = -1; edge <= 1; edge += 2) {
            for (float rank : ranks) {
                Vec3 spot = at.add(side.scale(edge * rank * halfWidth))
                                .add(forward.scale((r.nextDouble() - 0.5) * 0.7));
                for (int c = 0; c < n; c++) {
                    // out takes the edge's sign, so every thrown chip moves away from the strip's
                    // centre line.
                    double out = edge * (0.03 + r.nextDouble() * 0.06), along = (r.nextDouble() - 0.5) * 0.16;
                    spawn("deepslate_chip", spot.add(forward.scale(along)).add(0, 0.15 + r.nextDouble() * 0.5, 0),
                            side.scale(out).add(forward.scale(along * 0.3)).add(0, 0.09 + r.nextDouble() * 0.1, 0),
                            0.09f + r.nextFloat() * 0.06f, 18 + r.nextInt(8), BOMB, NONE, Mode.BILLBOARD, null, -1, 0);
                }
                for (int c = 0; c < 2; c++) spawn("deepslate_chip", spot.add((r.nextDouble() - 0.5) * 0.4, 0.05, (r.nextDouble() - 0.5) * 0.4),
                        new Vec3(0, 0.01, 0), 0.08f + r.nextFloat() * 0.05f, 14, BOMB, NONE, Mode.BILLBOARD, null, -1, 0);
            }
        }
    }

}
