package com.bk.spellcraft.vfx.flight;
import com.bk.spellcraft.vfx.flight.FlightParticle.Course;
import com.bk.spellcraft.vfx.flight.FlightParticle.Fade;
import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only particle effects. SIZE is shared static state: the spec-driven entry points assign
 * it before spawning, while pillar and the public embers do not, so they draw at whatever scale
 * the last spec call left.
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {

    /* ───────────────────────── state ───────────────────────── */
    /** Size scale taken from the spec currently being drawn. */
    static float SIZE = 1f;

    /** Orthonormal basis with {@code ex} along the given direction. */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        static Frame along(Vec3 dir) {
            // A squared length below 1e-8 (a length under 1e-4) falls back to +x, so the frame
            // always has a usable axis.
            Vec3 ex = dir.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dir.normalize();
            // A nearly vertical ex would make the cross with world up close to zero, so +z serves
            // as the reference instead.
            Vec3 up = Math.abs(ex.y) > 0.95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 ez = ex.cross(up).normalize();
            // ez and ex are unit length and perpendicular, so their cross product is already unit
            // length.
            Vec3 ey = ez.cross(ex);
            return new Frame(ex, ey, ez);
        }

        /** Offset of length {@code r} at angle {@code a} in the plane across {@code ex}. */
        Vec3 side(double a, double r) {
            // Angle 0 gives ez * r and angle pi/2 gives ey * r. The result never has an ex
            // component.
            return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r));
        }
    }

    static final Vec3 UP = new Vec3(0, 1, 0);

    /* ═════════════════════════ landing bloom ═════════════════════════ */

    /** Impact bloom of a fire flight; rings are drawn only when it does not hit the floor. */
    private static void fireLanding(FlightSpec sp, Vec3 at, Vec3 dir, int ringFrameLife) {
        SIZE = sp.size();
        FlightSpec.Tier tr = sp.tier();
        // L is floored at 0.6 so that a small spec still leaves a visible bloom.
        float s = Math.max(0.6f, sp.L());
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();

        // The flare doubles to 2.2 * s when the rings are given a frame life.
        spawn(fire(sp, "fire_flare"), at, Vec3.ZERO, (ringFrameLife > 0 ? 2.2f : 1.1f) * s, 6);
        boolean floor = floorImpact(at, dir);
        if (!floor) {
            spawn(fire(sp, "fire_ring24"), at, Vec3.ZERO, 2.2f * s, 14,
                    Course.NONE, Fade.LATE, Mode.FLAT, dir, ringFrameLife, 0);
            spawn(fire(sp, "fire_ring24"), at, Vec3.ZERO, 1.5f * s, 14,
                    Course.NONE, Fade.LATE, Mode.FLAT, dir, ringFrameLife, 3);
        }

        // Spew thrown sideways from the impact point.
        for (int m = 0; m < 3 * Math.round(sp.burst() * tr.n * 1.5f); m++) {
            // The loop count is 3 * round(burst * tr.n * 1.5). A burst of 2 with tr.n of 1 gives 9
            // particles, and a zero burst gives none.
            double v = (0.16 + r.nextDouble() * 0.14) * s;
            Vec3 vel = sideways(fr, r, v);
            spawn(fire(sp, "flight_fire_spew"), at, vel, (0.30f + sp.L() * 0.06f) * (0.7f + 0.3f * tr.s) * 1.3f * vary(),
                    16, Course.FIREBALL, Fade.LATE, 0);
        }
        // Rays bursting back against the flight direction.
        for (int i = 0; i < 3 * sp.rays(); i++) {
            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
            // The ex factor lies between -0.9 and -0.2, so every ray points back against the
            // flight. The vector is not normalized.
            Vec3 d = fr.ex.scale(-Math.abs(Math.sin(e)) * 0.7 - 0.2)
                    .add(fr.ey.scale(Math.cos(e) * Math.sin(a)))
                    .add(fr.ez.scale(Math.cos(e) * Math.cos(a)));
            oriented(fire(sp, "fire_ray"), at, d, (1.0f + r.nextFloat() * 0.5f) * s,
                    Mode.CROSS, 8, r.nextInt(3));
        }
        // Rising smoke; smokeMul scales its amount and size.
        float sm = sp.smokeMul();
        // The count with tr.n of 1 and a smokeMul of 1 is 3 * round(5), which gives 15 puffs.
        for (int m = 0; m < 3 * Math.round((3 + 2 * tr.n) * sm); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = (0.2 + r.nextDouble() * 0.6) * s;
            // A smokeMul above 1 also enlarges each puff by 1.35, and the size stops growing once
            // s passes 1.3.
            spawn(fire(sp, "fire_smoke"), at.add(fr.ex.scale(-0.2 * s)).add(fr.side(a, rr)),
                    new Vec3(0, 0.012 + r.nextDouble() * 0.008, 0), 0.98f * Math.min(s, 1.3f) * (sm > 1f ? 1.35f : 1f) * vary(),
                    15, Course.SMOKE, Fade.LATE, 2 + r.nextInt(3));
        }
        if (floor) {
            // The crack comes from groundCrack below, so the pillar's own decal is switched off to
            // avoid drawing a second one.
            if (sp.pillar() > 0) pillar(onGround(at, 0), sp.pillar(), 1f, 1f, false);
            groundCrack(sp, at, 2.6f * s, sp.pool() > 0 ? 70 : 44, 8, 0);
        }
        embers(sp, at, 3 * Math.round(6 * tr.n), s);
        // Flames thrown sideways.
        for (int m = 0; m < 3 * Math.round(sp.burst() * tr.n * 2.1f); m++) {
            double v = (0.14 + r.nextDouble() * 0.14) * s;
            spawn(fire(sp, "fire_flame"), at, sideways(fr, r, v), (0.30f + sp.L() * 0.05f) * vary(),
                    13, Course.FIREBALL, Fade.LATE, r.nextInt(3));
        }
        // The afterglow is pulled back 0.05 * s along dir so it sits just behind the impact point.
        spawn(fire(sp, "fire_afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 1.8f * s,
                22, Course.NONE, Fade.EARLY, 0);
    }

    /* ═════════════════════════ sustained at-hand glow ═════════════════════════ */

    /** Small glow around the hand; more and larger particles as {@code heat} rises. */
    public static void handGlow(FlightSpec sp, Vec3 at, Vec3 dir, int heat, boolean tip) {
        SIZE = sp.size();
        RandomSource r = rnd();
        Frame fr = Frame.along(dir);
        // At heat 2 the count is 9 with tip and 5 without. Size grows by 10% for each heat level
        // above 1, so heat 1 gives 0.2.
        int n = (tip ? 3 : 1) + heat * (tip ? 3 : 2);
        float size = 0.2f * (1f + 0.1f * (heat - 1));
        double reach = 0.09 + 0.05 * heat;
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * reach;
            Vec3 p = at.add(fr.side(a, rr)).add(fr.ex.scale((r.nextDouble() - 0.5) * 0.1));
            // The velocity is tangent to the ring (angle a + pi/2) plus an upward drift, so the
            // glow swirls around the axis while rising.
            Vec3 v = fr.side(a + Math.PI / 2, 0.012).add(0, 0.012 + r.nextDouble() * 0.018, 0);
            if (sp.isFire()) {
                spawn(m % 2 == 0 ? "fire_flame" : "flight_fire_spew", p, v, size * vary(), 7 + r.nextInt(6),
                        Course.NONE, Fade.LATE, r.nextInt(3));
            } else {
                spawn(art(g(sp, "spew"), sp.tier()), p, v, size * vary(), 8 + r.nextInt(6),
                        Course.NONE, Fade.LATE, r.nextInt(3));
            }
        }
        if (r.nextInt(3) == 0) {
            spawn(g(sp, "twinkle"), at.add(fr.side(r.nextDouble() * Math.PI * 2, reach)),
                    new Vec3(0, 0.02, 0), 0.18f * vary(), 10 + r.nextInt(6), Course.NONE, Fade.NONE, 0);
        }
        if (sp.isFire() && r.nextInt(3) == 0) embers(at, 1, 0.5f);
        // Occasional flare at heat 2 and above.
        if (heat >= 2 && r.nextInt(7 - heat) == 0) {
            // This is reached with a chance of 1 in (7 - heat): 1 in 5 at heat 2, and on every
            // call at heat 6. Heat must stay below 7 here, since nextInt needs a positive bound.
            spawn(sp.isFire() ? "fire_flare" : g(sp, "flare"), at, Vec3.ZERO, 0.5f * (1f + 0.1f * (heat - 1)), 5);
        }
    }

    /* ═════════════════════════ embers ═════════════════════════ */

    /** Embers drifting upward, in the plain fire family. */
    public static void embers(Vec3 at, int n, float s) {
        embers(null, at, n, s);
    }

    /** Embers in the spec's fire family, or the plain one when {@code sp} is null. */
    private static void embers(FlightSpec sp, Vec3 at, int n, float s) {
        RandomSource r = rnd();
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.5 * s;
            // A null spec selects the plain ember art; otherwise fire() picks it from the spec.
            spawn(sp == null ? "fire_ember" : fire(sp, "fire_ember"), at.add(Math.cos(a) * rr, r.nextDouble() * 0.3 * s, Math.sin(a) * rr),
                    new Vec3((r.nextDouble() - 0.5) * 0.01, 0.025 + r.nextDouble() * 0.03,
                            (r.nextDouble() - 0.5) * 0.01),
                    0.28f * vary(), 18 + r.nextInt(10), Course.NONE, Fade.NONE, r.nextInt(6));
        }
    }

    /* ═════════════════════════ pillar ═════════════════════════ */

    /** {@link #pillar(Vec3, float, float, float)} at full fill and cadence. */
    public static void pillar(Vec3 groundAt, float height) {
        pillar(groundAt, height, 1f);
    }

    public static void pillar(Vec3 groundAt, float height, float fill) {
        pillar(groundAt, height, fill, 1f);
    }

    /**
     * Fire pillar with a ground mark; {@code fill} scales the particle counts and {@code quick}
     * scales their lifetimes.
     */
    public static void pillar(Vec3 groundAt, float height, float fill, float quick) {
        pillar(groundAt, height, fill, quick, true);
    }

    /** {@code groundMark} adds the crack decal at the base. */
    private static void pillar(Vec3 groundAt, float height, float fill, float quick, boolean groundMark) {
        RandomSource r = rnd();
        // Rising column of flame and spew.
        for (int m = 0; m < Math.round(16 * fill); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.25;
            // Speed scales with height / 3.2, so a height of 3.2 gives speeds from 0.22 to 0.42.
            double v = (0.22 + r.nextDouble() * 0.2) * height / 3.2;
            spawn("fire_flame", groundAt.add(Math.cos(a) * rr, 0.1, Math.sin(a) * rr),
                    new Vec3(Math.cos(a) * 0.012, v, Math.sin(a) * 0.012), 0.5f * vary(),
                    Math.round((12 + r.nextInt(5)) * quick), Course.GEYSER, Fade.LATE, r.nextInt(4));
        }
        for (int m = 0; m < Math.round(7 * fill); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.2;
            double v = (0.18 + r.nextDouble() * 0.16) * height / 3.2;
            spawn("flight_fire_spew", groundAt.add(Math.cos(a) * rr, 0.2, Math.sin(a) * rr),
                    new Vec3(Math.cos(a) * 0.01, v, Math.sin(a) * 0.01), 0.6f * vary(),
                    Math.round(15 * quick), Course.GEYSER, Fade.LATE, r.nextInt(3));
        }
        // Crack decal lying flat on the ground.
        if (groundMark) {
            spawn("fire_crack", groundAt.add(0, 0.02, 0), Vec3.ZERO, height * 0.7f, 30,
                    Course.NONE, Fade.EARLY, Mode.FLAT, UP, 8, 0);
        }
        for (int m = 0; m < Math.round(8 * fill); m++) {
            double a = r.nextDouble() * Math.PI * 2, v = 0.06 + r.nextDouble() * 0.08;
            spawn("flight_fire_spew", groundAt.add(0, 0.2, 0), new Vec3(Math.cos(a) * v * 0.5, 0.05 + r.nextDouble() * 0.1,
                    Math.sin(a) * v * 0.5), 0.45f * vary(),
                    Math.round(16 * quick), Course.NONE, Fade.LATE, 0);
        }
        embers(groundAt.add(0, 0.3, 0), Math.round(8 * fill), 0.8f);
        // At least one smoke puff is drawn even when fill rounds the count to zero: a fill of 0.2
        // gives round(0.4) = 0 and still yields one. The other loops can draw nothing.
        for (int m = 0; m < Math.max(1, Math.round(2 * fill)); m++) {
            spawn("fire_smoke", groundAt.add((r.nextDouble() - 0.5) * 0.4, height * 0.8, (r.nextDouble() - 0.5) * 0.4),
                    new Vec3(0, 0.02, 0), 0.9f * vary(), Math.round(16 * quick), Course.SMOKE, Fade.LATE,
                    Math.round((8 + r.nextInt(4)) * quick));
        }
    }

    /* ═════════════════════════ combat spew cone ═════════════════════════ */

    /** Hand burst in the default mode. */
    public static void handBurst(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        handBurst(sp, at, dir, 0);
    }

    /** Flat fan of particles spread sideways around {@code dir}. */
    public static void fanSpew(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        RandomSource r = rnd();
        Vec3 d0 = dir.normalize();
        Vec3 side = d0.cross(UP);
        // A vertical dir makes d0 x UP vanish, so +x stands in as the sideways axis.
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(d0).normalize();
        float s = Math.max(0.6f, sp.L());
        boolean fire = sp.isFire();
        FlightSpec.Tier tr = sp.tier();
        if (r.nextInt(3) == 0) {
            spawn(fire ? "fire_flare" : art(g(sp, "flare"), tr), at.add(d0.scale(0.3)), Vec3.ZERO, 0.7f * s, 5);
        }
        int n = Math.round(30 * s);
        for (int m = 0; m < n; m++) {
            double az = (r.nextDouble() - 0.5) * 0.7;
            double el = (r.nextDouble() - 0.5) * 0.16;   // small elevation keeps the fan nearly flat
            // The offsets are tangents of angles. An az within plus or minus 0.35 rad spreads
            // about 20 degrees to each side, and an el within 0.08 rad spreads about 4.6 degrees.
            Vec3 d = d0.add(side.scale(Math.tan(az))).add(up.scale(Math.tan(el))).normalize();
            double v = 0.34 + r.nextDouble() * 0.26;
            Vec3 p = at.add(d.scale(0.2 + r.nextDouble() * 0.5));
            float size = 0.2f + r.nextFloat() * 0.12f;
            if (fire) {
                spawn(m % 2 == 0 ? "fire_flame" : "flight_fire_spew", p, d.scale(v), size, 16,
                        Course.FIREBALL, Fade.LATE, r.nextInt(3));
            } else if (m % 2 == 0) {
                spawn(g(sp, "ray"), p, d.scale(v), size * 1.6f, 16, Course.FIREBALL, Fade.LATE,
                        Mode.CROSS, d, 0, r.nextInt(3));
            } else {
                spawn(art(g(sp, "spew"), tr), p, d.scale(v), size, 16, Course.FIREBALL, Fade.LATE, r.nextInt(3));
            }
        }
        for (int m = 0; m < 4; m++) {
            double az = (r.nextDouble() - 0.5) * 0.7;
            Vec3 d = d0.add(side.scale(Math.tan(az))).normalize();
            spawn(fire ? "fire_twinkle" : g(sp, "twinkle"), at.add(d.scale(1 + r.nextDouble() * 2)),
                    d.scale(0.05).add(0, 0.02, 0), 0.22f * vary(), 16 + r.nextInt(8), Course.NONE, Fade.LATE, r.nextInt(4));
        }
        // Fire adds a couple of embers now and then.
        if (fire && r.nextInt(2) == 0) embers(at.add(d0.scale(0.8)), 2, 0.6f);
    }

    /**
     * Mode 4 on the holy school and holy specs go to {@link #holyBurst}, mode 6 to
     * {@link #fanSpew}, other non-fire specs to {@link #schoolSpew}; fire draws its cone here.
     */
    public static void handBurst(FlightSpec sp, Vec3 at, Vec3 dir, int mode) {
        SIZE = sp.size();
        // The order of these checks matters. The holy school at mode 4 wins first, then mode 6
        // fans out for every spec, holy specs included, and only after that do the remaining holy
        // specs go to holyBurst.
        if (mode == 4 && (sp.school() == School.HOLY)) { holyBurst(sp, at, dir, mode); return; }
        if (mode == 6) { fanSpew(sp, at, dir); return; }
        if (sp.isHoly()) { holyBurst(sp, at, dir, mode); return; }
        float s = sp.L();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();
        // Every non-fire spec that gets this far leaves for schoolSpew, with mode 5 passed as its
        // catchLike flag.
        if (!sp.isFire()) { schoolSpew(sp, at, dir, mode == 5); return; }
        spawn(fire(sp, "fire_flare"), at.add(fr.ex.scale(0.3)), Vec3.ZERO, 1.3f * s, 6);
        // Flame licks along the axis.
        for (int m = 0; m < 4; m++) {
            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * 0.22;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            oriented(fire(sp, "fire_lick"), at.add(d.scale(0.5)), d, (0.8f + r.nextFloat() * 0.4f) * s,
                    Mode.CROSS, 7, r.nextInt(2));
        }
        // Here s is L without a floor, so an L below about 0.009 rounds n to zero and the cone
        // draws nothing.
        int n = Math.round(56 * s);
        for (int m = 0; m < n; m++) {
            // Raising to the power 0.8 lifts small draws, which leans particles toward the cone
            // rim. The largest offset, 0.28, is about 16 degrees from the axis.
            double a = r.nextDouble() * Math.PI * 2, e = Math.pow(r.nextDouble(), 0.8) * 0.28;
            double v = (0.2 + r.nextDouble() * 0.15) * s;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            boolean flame = m % 2 == 0;
            // The ternary binds before the multiply by s, so flames are always 0.30 * s and only
            // spew gets the random 0.34 to 0.50.
            spawn(flame ? "fire_flame" : "flight_fire_spew", at.add(fr.ex.scale(0.15 + r.nextDouble() * 0.35)), d.scale(v),
                    (flame ? 0.30f : 0.34f + r.nextFloat() * 0.16f) * s, 14, Course.FIREBALL, Fade.LATE, r.nextInt(4));
        }
        // Embers ahead of the hand.
        embers(at.add(fr.ex.scale(0.6)), Math.round(8 * s), s);
        // Smoke further out along the spew.
        for (int m = 0; m < 4; m++) {
            spawn(fire(sp, "fire_smoke"), at.add(fr.ex.scale(1 + r.nextDouble() * 1.0))
                            .add(0, 0.1 + r.nextDouble() * 0.4, (r.nextDouble() - 0.5) * 0.5 * s),
                    fr.ex.scale(0.02).add(0, 0.016, 0), 0.7f * s * vary(), 14, Course.SMOKE, Fade.LATE, 4 + r.nextInt(3));
        }
    }

    /** Spew for non-fire schools, using the school's own particle families. */
    public static void schoolSpew(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        schoolSpew(sp, at, dir, false);
    }

    public static void schoolSpew(FlightSpec sp, Vec3 at, Vec3 dir, boolean catchLike) {
        SIZE = sp.size();
        float s = sp.L();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();
        FlightSpec.Tier tr = sp.tier();
        spawn(art(g(sp, "flare"), tr), at.add(fr.ex.scale(0.3)), Vec3.ZERO, 1.3f * s, 6);
        for (int m = 0; m < 4; m++) {
            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * 0.22;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            oriented(g(sp, "ray"), at.add(d.scale(0.5)), d, (0.8f + r.nextFloat() * 0.4f) * s,
                    Mode.CROSS, 7, r.nextInt(2));
        }
        int n = Math.round(56 * s);
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, e = Math.pow(r.nextDouble(), 0.8) * 0.28;
            double v = (0.2 + r.nextDouble() * 0.15) * s;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            Vec3 p = at.add(fr.ex.scale(0.15 + r.nextDouble() * 0.35));
            if (m % 2 == 0) {
                spawn(g(sp, "ray"), p, d.scale(v), (0.6f + r.nextFloat() * 0.3f) * s, 14, Course.FIREBALL,
                        Fade.LATE, Mode.CROSS, d, 0, r.nextInt(4));
            } else {
                spawn(art(g(sp, "spew"), tr), p, d.scale(v), (0.34f + r.nextFloat() * 0.16f) * s, 14,
                        Course.FIREBALL, Fade.LATE, r.nextInt(4));
            }
        }
        for (int m = 0; m < Math.round(8 * s); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.5 * s;
            spawn(g(sp, "twinkle"), at.add(fr.ex.scale(0.6)).add(fr.side(a, rr)),
                    fr.ex.scale(0.02).add(0, 0.025 + r.nextDouble() * 0.03, 0),
                    0.28f * vary(), 18 + r.nextInt(10), Course.NONE, Fade.NONE, r.nextInt(6));
        }
        for (int m = 0; m < 2; m++) {
            spawn(g(sp, "cloud"), at.add(fr.ex.scale(1.6 + r.nextDouble()))
                            .add(0, 0.1 + r.nextDouble() * 0.4, (r.nextDouble() - 0.5) * 0.5 * s),
                    fr.ex.scale(0.03).add(0, 0.012, 0), 0.45f * s * vary(), 14, Course.SMOKE, Fade.LATE, 6 + r.nextInt(3));
        }
        if (sp.school().art == School.Art.DARK) {
            for (int m = 0; m < 3; m++) {
                spawn("dark_soul", at.add(fr.ex.scale(0.5 + r.nextDouble() * 0.8))
                                .add(fr.side(r.nextDouble() * Math.PI * 2, 0.3 * s)),
                        fr.ex.scale(0.06 + r.nextDouble() * 0.04).add(0, 0.01, 0), 0.36f * s * vary(),
                        26, Course.TRAIL, Fade.LATE, r.nextInt(3));
            }
        }
        if (sp.school().art == School.Art.ROT) {
            for (int m = 0; m < 4; m++) {
                spawn("rot_butterfly", at.add(fr.ex.scale(0.4 + r.nextDouble() * 0.9))
                                .add(fr.side(r.nextDouble() * Math.PI * 2, 0.3 * s)),
                        fr.ex.scale(0.05 + r.nextDouble() * 0.04).add(0, 0.01, 0), 0.34f * s * vary(),
                        34, Course.FLUTTER, Fade.LATE, r.nextInt(4));
            }
        }
    }
}
