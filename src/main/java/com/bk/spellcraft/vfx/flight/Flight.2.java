package com.bk.spellcraft.vfx.flight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Travelling-projectile effect engine. A projectile's look comes from a {@link FlightSpec}
 * (school, form and size); the trail is emitted as the projectile travels.
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {

    /** Size of the effect currently being emitted; set at the top of {@link #trail}. */
    static float SIZE = 1F;

    /** An orthonormal right-handed frame along a direction. */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        static Frame along(Vec3 dir) {
            // A direction shorter than 1e-4 falls back to +x so that normalize never divides by a
            // near-zero length.
            Vec3 ex = dir.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : dir.normalize();
            // When the direction is within about 18 degrees of vertical, crossing with world up
            // would give a near-zero vector, so +z is used as the reference instead.
            Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 ez = ex.cross(up).normalize();
            // ez and ex are unit length and at right angles, so their cross product is already
            // unit length and needs no normalize.
            Vec3 ey = ez.cross(ex);
            return new Frame(ex, ey, ez);
        }

        /** Point at angle {@code a} (0 = +ez, pi/2 = +ey) on a ring of radius {@code r} about the travel axis. */
        Vec3 side(double a, double r) {
            return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
        }
    }

    public interface Script {
        boolean tick();
    }

    /* ───── painterly sprite TRAILS ───── */

    /**
     * Emits one tick of travel trail along the projectile's recent path {@code hist} (head first).
     * Wind hands off to its own trail. Blades add their own effects around the held origin, then every
     * school scatters its per-art motes along the path. A cast fan ({@code sat}) emits only a thin stream.
     */
    public static void trail(FlightSpec sp, List<Vec3> hist, Vec3 dir, Vec3 motion, boolean sat, int tick, int k) {
        // SIZE is set before the early returns, so it matches this spec even on ticks that emit
        // nothing.
        SIZE = sp.size();
        if (hist.size() < 2) return;

        // WIND has its own trail.
        if (sp.school() == School.WIND) { windTrail(sp, hist, dir, motion, sat); return; }
        FlightSpec.Tier tr = sp.tier();
        RandomSource r = rnd();
        // A cast fan always emits once per tick. Otherwise the count is rounded and at least 1:
        // trail 0.5 with tr.n 4 on fire gives round(0.5*4*3) = 6.
        final int n = sat ? 1 : Math.max(1, Math.round(sp.trail()
                * tr.n * (sp.isFire() ? 3.0f : 1.0f)));
        Frame fr = Frame.along(dir);

        // BLADE effects laid out in the blade's own frame around the held origin ({@code hist.get(0)});
        // a cast fan skips them.
        if (sp.isBlade() && !sat) {
            Vec3[] bf = BladeDraw.frame(dir, sp.tilt());
            if (sp.isRing()) {
                // RING: motes scattered around the rim.
                float R = sp.bodyL()*13f/32f;
                for (int m = 0; m < 4; m++) {
                    double a = r.nextDouble()*Math.PI*2.0;
                    // Rim points lie in the bf[0]/bf[2] plane at radius bodyL*13/32, which is
                    // about 0.41 for bodyL 1.
                    Vec3 rim = hist.get(0).add(bf[0].scale(Math.cos(a)*R)).add(bf[2].scale(Math.sin(a)*R));
                    Vec3 vel = bf[0].scale(Math.cos(a)*0.006-0.010).add(bf[2].scale(Math.sin(a)*0.006)).add(0, 0.003, 0);
                    if (sp.isHoly()) spawn("holy_dust", rim, vel, 0.22f * vary(), 20, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                    else             spawn(g(sp,"trail"),  rim, vel, 0.26f * vary(), 16);
                }
                // lighter trickle at the front of the ring
                if (tick % 3 == 0) {
                    // The front is the rim point at angle 0.
                    Vec3 front = hist.get(0).add(bf[0].scale(R));
                    spawn(sp.isHoly() ? "holy_twinkle" : g(sp, "twinkle"), front, bf[0].scale(0.01), 0.34f * vary(), 14, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                }
            } else {

            float beat = (tick % 16) / 16.0f;
            // crest runs from 0.12 at beat 0 to about 0.955 at tick%16 == 15, so the sparks move
            // out to nearly the full half-width.
            float crest = 0.12f + 0.95f*beat*beat;            // crest builds quadratically over a 16-tick cycle
            // curve of the blade form (0 → treated as 1)
            float cv = sp.figure().curve <= 0f ? 1f : sp.figure().curve;
            // The flare falls on the same tick where crest peaks.
            boolean flare = (tick % 16) == 15;

            // a pair of sparks on the curved rim at ±crest, moving outward as the cycle builds
            if (crest < 1f) for (int mir = -1; mir <= 1; mir += 2) {
                // q = sqrt(1 - v^2) traces a half-circle across the blade width. The max(0, ...)
                // keeps the root real if v ever exceeds 1.
                float v = mir*crest, q = (float) Math.sqrt(Math.max(0f, 1f - v*v));
                // With cv = 1 and v = 0.5, q is about 0.866, so xf is about 26.3. At v = 0 xf is
                // 29 for any curve.
                float xf = 29f - 20f*cv + 20f*cv*q;           // rim row on the 32px blade texture
                // (xf-16)/32 turns a texture pixel into a fraction of bodyL measured from pixel
                // 16. The factor 14/32 sets the half-width.
                Vec3 at = hist.get(0).add(bf[0].scale((xf-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14f/32.0*sp.bodyL()));
                Vec3 vel = bf[0].scale(-0.035 - r.nextDouble()*0.02).add(bf[2].scale(mir*0.008)).add(0, 0.004, 0);
                if (sp.isHoly()) spawn("holy_dust", at, vel, 0.22f*vary(), 10, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                else             spawn(g(sp,"twinkle"), at, vel, 0.22f*vary(), 10);
            }
            // cloud puffs just behind the rim
            if (tick % 2 == 0) {
                // v stays within ±0.75, so the puffs keep clear of the tips.
                double v = (r.nextDouble()-0.5) * 1.5;
                float q = (float) Math.sqrt(Math.max(0.0, 1.0 - v*v));
                // Puffs sit (2 + 6q)*cv + 0.5 pixels behind the rim row.
                float xb = 29f - 20f*cv + 20f*cv*q - (2f + 6f*q)*cv - 0.5f;
                Vec3 at = hist.get(0).add(bf[0].scale((xb-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14.0/32.0*sp.bodyL()));
                spawn(sp.isHoly() ? "holy_glow" : g(sp, "cloud"), at,
                        bf[0].scale(-0.015).add(0, 0.002, 0), 0.30f*vary(), 10, FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, 0);
            }
            // a few sparkles inside the blade body
            if (tick % 3 == 1) {
                double v = (r.nextDouble()-0.5) * 1.6;
                float q = (float) Math.sqrt(Math.max(0.0, 1.0 - v*v));
                // Sparkles use 0.6 of the puff inset, so they land between the rim and the puffs.
                float xm = 29f - 20f*cv + 20f*cv*q - (2f + 6f*q)*cv*0.6f;
                Vec3 at = hist.get(0).add(bf[0].scale((xm-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14.0/32.0*sp.bodyL())).add(bf[1].scale(0.03));
                spawn(sp.isHoly() ? "holy_dust" : g(sp, "twinkle"), at, bf[1].scale(0.006), 0.20f*vary(), 12, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
            // motes at both tips; on the flare tick, three stronger ones per tip
            for (int side = -1; side <= 1; side += 2) {
                // Tips emit on even ticks. The flare tick 15 is odd, so the flare test is what
                // lets it fire.
                if (flare || tick % 2 != 1) {
                    for (int q = 0; q < (flare ? 3 : 1); q++) {
                        Vec3 tip = hist.get(0).add(bf[2].scale(side*sp.bodyL()*14f/32f))
                                .subtract(bf[0].scale(sp.bodyL()*BladeDraw.tipBack(sp.figure())));
                        Vec3 vel = bf[2].scale(side*(flare ? 0.020 + q*0.010 : 0.006)).add(0, 0.003 + (flare ? 0.004*q : 0), 0);
                        // Offsetting by side makes the two tips twinkle on different ticks.
                        boolean twinkle = flare || (tick + side) % 4 == 0;
                        if (sp.isHoly()) spawn(twinkle ? "holy_twinkle" : "holy_mote", tip, vel, 0.30f*vary(), 18, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                        else             spawn(twinkle ? g(sp, "twinkle") : g(sp, "trail"), tip, vel, 0.36f*vary(), 18);
                    }
                }
            }
            // wake mote behind the blade
            if (tick % 2 == 0) {
                Vec3 back = hist.get(0).subtract(bf[0].scale(sp.bodyL()*BladeDraw.wakeBack(sp.figure())));
                Vec3 vel = bf[0].scale(-0.01).add(0, 0.002, 0);
                if (sp.isHoly()) spawn("holy_mote", back, vel, 0.30f*vary(), 16, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                else             spawn(g(sp, "trail"), back, vel, 0.30f*vary(), 16);
            }
            }
        }

        // STREAKS: occasional chips shed just behind the head.
        if (sp.streak() && !sat && tick % 3 == 0 && hist.size() > 3) {
            // The size > 3 test keeps indices 1 to 3 in range.
            Vec3 at = hist.get(1 + r.nextInt(3));
            double a = r.nextDouble() * Math.PI * 2;
            spawn(g(sp, "chip"), at.add(fr.side(a, sp.rw() * 0.5)),
                    fr.ex.scale(-0.010).add(fr.side(a, 0.02)).add(0, -0.010, 0),
                    0.20f + sp.L() * 0.05f, 10, FlightParticle.Course.NONE, FlightParticle.Fade.NONE, 0);
        }

        // Each emit passes only when (tick*3 + m*7 + k) % 4 is below 2, or below 1 for a cast fan.
        // With tick 0 and k 0, m = 0 and m = 3 pass while m = 1 and m = 2 are skipped, so about
        // half the emits fire, or a quarter for a fan.
        for (int m = 0; m < n; m++) {
            // only some emits fire each tick (fewer for a cast fan)
            if ((tick * 3 + m * 7 + k) % 4 >= (sat ? 1 : 2)) continue;
            // pick a point along the path, biased toward the head by the power curve
            int loIdx = 0;
            // Raising a uniform draw to 1.6 pulls it toward 0, which is the head because hist is
            // head first. A draw of 0.5 becomes about 0.33.
            double u = Math.pow(r.nextDouble(), 1.6);
            // The draw is below 1, so idx runs from 0 to size-2. With two points the multiplier is
            // 1 and idx is always 0.
            int idx = loIdx + (int) Math.floor(u * Math.max(1, hist.size() - 1 - loIdx));
            Vec3 p0 = hist.get(Math.min(idx, hist.size() - 1));
            Vec3 p1 = hist.get(Math.min(idx + 1, hist.size() - 1));
            // The mote lands a random fraction of the way from p0 toward the next older point p1.
            Vec3 at = p0.add(p1.subtract(p0).scale(r.nextDouble()));
            double a = r.nextDouble() * Math.PI * 2;
            double rr = sp.rw() * 0.35;
            Vec3 side = fr.side(a, 1.0);

            if (sp.isFire()) {
                // Fire trail: flames twisting around the path, plus a wider spew at big tiers.
                boolean big = tr.big;
                // 2.39996 rad is the golden angle. Successive emits step by it so that flames
                // never line up, and k shifts the phase between projectiles.
                double turn = (tick * 2 + m) * 2.39996 + k;               // golden-angle twist
                // alternate a wider, further-back flame and a tighter one per emit
                boolean moon = (tick + m) % 2 == 0;
                Vec3 hand = fr.side(turn, 1.0);
                double rs = rr * (moon ? 1.15 : 0.70);
                // Wide flames sit 0.12*L behind the path point and tight ones only 0.02*L.
                double back = (moon ? 0.12 : 0.02) * sp.L();
                spawn(fire(sp,"fire_flame"), at.add(hand.scale(rs)).subtract(fr.ex.scale(back)),
                        motion.scale(0.9).add(hand.scale(0.020 + r.nextDouble() * 0.015)).add(0, 0.008, 0),
                        (0.28f + sp.L() * 0.06f) * (moon ? 1.10f : 0.90f) * (0.9f + r.nextFloat() * 0.2f),
                        24, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                if (big) {
                    spawn(fire(sp,"flight_fire_spew"), at.add(side.scale(rr)),
                            motion.scale(0.9).add(side.scale(0.004)).add(0, 0.004, 0),
                            (0.30f + sp.L() * 0.08f) * (0.7f + 0.3f * tr.s) * 1.30f * vary(), 28, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                }

            } else if (sp.school().art == School.Art.GRAVITY) {
                // Gravity trail: motes drawn in toward the path, plus occasional twinkles further out.
                spawn(g(sp, "trail"), at.add(side.scale(rr * 2.2)),
                        motion.scale(0.9).subtract(side.scale(0.020)).add(0, -0.002, 0),
                        (0.30f + sp.L()*0.07f) * (0.7f + 0.3f * tr.s) * vary(), 16, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                // The m == 0 extras in every school ride on emit 0, so they appear only on ticks
                // where emit 0 also passes the gate above.
                if (m == 0 && tick % 2 == 0) spawn(g(sp, "twinkle"), at.add(side.scale(rr * 3.0)),
                        motion.scale(0.7).subtract(side.scale(0.030)),
                        (0.36f + sp.L() * 0.08f) * vary(), 12, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);

            } else if (sp.school().art == School.Art.DARK) {
                // Dark trail: soul wisps, an occasional eye and a light sprinkle of cloud.
                if (m == 0) {
                    spawn("dark_soul", at.add(side.scale(rr*1.2)),
                            motion.scale(0.8).add(side.scale(0.008)).add(0, 0.006, 0),
                            (0.29f + sp.L()*0.06f) * (0.7f + 0.3f * tr.s) * vary(), 32, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                }
                if (m == 0 && tick % 5 == 2) {
                    spawn("dark_eye", at.add(side.scale(rr*2.6)),
                            motion.scale(0.55).add(0, 0.002, 0),
                            (0.24f + sp.L()*0.05f) * vary(), 24, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                }
                if (m == 0 && tick % 3 == 1) {
                    spawn(g(sp, "cloud"), at.add(side.scale(rr*1.5)),
                            motion.scale(0.6).add(0, 0.004, 0),
                            (0.5f + sp.L()*0.1f) * vary(), 18, FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
                }

            } else if (sp.school().art == School.Art.LIGHTNING) {
                // Lightning trail: short-lived sparks, an occasional crackle along the path and small twinkles.
                if (m == 0) {
                    spawn("lightning_spark", at.add(side.scale(rr * 1.4)),
                            motion.scale(0.35).add(side.scale(0.015)),
                            (0.24f + sp.L()*0.05f) * vary(), 5 + r.nextInt(3), FlightParticle.Course.TRAIL, FlightParticle.Fade.NONE, 0);
                    if (tick % 3 == 0) {
                        // The crackle is placed 0.15*bodyL behind the point and aligned with the
                        // travel axis.
                        oriented("lightning_crackle", at.subtract(fr.ex.scale(sp.bodyL()*0.15)), fr.ex,
                                (0.35f + sp.L()*0.10f) * vary(), FlightParticle.Mode.CROSS, 4, 0);
                    }
                }
                if (m == 0 && tick % 3 == 0) {
                    spawn(g(sp, "twinkle"), at.add(side.scale(rr * 2.0)), side.scale(0.004),
                            0.16f*vary(), 10, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                }

            } else if (sp.school().art == School.Art.BLOOD) {
                // Blood trail: rising blood flames twisting around the path, plus a light sprinkle of mist.
                double turn = (tick * 2 + m) * 2.39996 + k;
                Vec3 hand = fr.side(turn, 1.0);
                spawn("blood_flame", at.add(hand.scale(rr*1.1)).subtract(fr.ex.scale(0.06*sp.L())),
                        motion.scale(0.88).add(hand.scale(0.015)).add(0, 0.010, 0),
                        (0.26f + sp.L()*0.06f) * vary(), 20, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                if (m == 0 && tick % 2 == 1) {
                    spawn(g(sp, "trail"), at.add(side.scale(rr)), motion.scale(0.3).add(side.scale(0.010)),
                            (0.26f + sp.L()*0.07f) * vary(), 18, FlightParticle.Course.CHIP, FlightParticle.Fade.NONE, 0);
                }

            } else if (sp.school().art == School.Art.ROT) {
                // Rot trail: fluttering butterflies, otherwise plain trail motes.
                if (m == 0 && tick % 2 == 0) {
                    spawn("rot_butterfly", at.add(side.scale(rr*1.3)),
                            motion.scale(0.5).add(side.scale(0.010)).add(0, 0.008, 0),
                            (0.30f + sp.L()*0.06f) * vary(), 36 + r.nextInt(10), FlightParticle.Course.FLUTTER, FlightParticle.Fade.LATE, 0);
                } else {
                    spawn(g(sp, "trail"), at.add(side.scale(rr)),
                            side.scale(0.006).add(0, 0.003, 0),
                            (0.40f + sp.L() * 0.12f) * (0.6f + 0.4f * tr.s), 22);
                }

            } else if (sp.isHoly()) {
                // Holy trail: rising dust and motes, with falling leaves at HUGE.
                spawn(m % 3 == 0 ? "holy_mote" : "holy_dust", at.add(side.scale(rr)),
                        side.scale(0.004).add(0, 0.006, 0),
                        (m % 3 == 0 ? 0.3f + sp.L()*0.08f : 0.22f + sp.L()*0.05f) * (0.7f + 0.3f * tr.s) * vary(),
                        26, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                if (tr == FlightSpec.Tier.HUGE && m == 0 && tick % 2 == 0) {
                    spawn("holy_leaf10", at.add(side.scale(rr*1.5)),
                            new Vec3((r.nextDouble()-0.5)*0.015, -0.010 - r.nextDouble()*0.008, (r.nextDouble()-0.5)*0.015),
                            0.13f*vary(), 30, FlightParticle.Course.LEAF, FlightParticle.Fade.LATE, 0);
                }

            } else {
                // Default trail; smaller for SMALL glint/holy-school projectiles.
                float small = tr == FlightSpec.Tier.SMALL && (sp.school().art == School.Art.GLINT || sp.school() == School.HOLY) ? 0.7f : 1f;
                spawn(g(sp, "trail"), at.add(side.scale(rr)), side.scale(0.006).add(0, 0.003, 0),
                        (0.45f + sp.L() * 0.14f) * (0.6f + 0.4f * tr.s) * small, 24 + r.nextInt(16));
            }
        }

        // FIRE: a flat growing ring at the head every 4 ticks, sized by the body length.
        if (sp.isFire() && !sat && tick % 4 == 0) {
            FlightParticle ring = oriented(fire(sp,"fire_tring24"), hist.get(0), dir, 1.35f * sp.bodyL(),
                    FlightParticle.Mode.FLAT, 18, 0);
            // oriented can return null, so the ring only grows when one was actually made.
            if (ring != null) ring.grow(0.30f);
        }

        // occasional bright sparkle along the path (fire uses {@code fire_twinkle})
        if (tick % 9 == (k * 4) % 9 && hist.size() > 4) {
            // The index runs from 2 to size-2, so the sparkle skips the two newest points and the
            // oldest one. The size > 4 test keeps the nextInt bound at least 2.
            Vec3 at = hist.get(2 + r.nextInt(hist.size() - 3));
            spawn(sp.isHoly() ? "holy_twinkle" : fam(sp, g(sp, "twinkle"), "fire_twinkle"), at, new Vec3(0, 0.002, 0),
                    (0.34f + sp.L() * 0.12f) * tr.s, 12);
        }
    }

    static final Map<String, Object[][]> SLASH_PARTS = new HashMap<>();
    static final List<Script> unused;
}
