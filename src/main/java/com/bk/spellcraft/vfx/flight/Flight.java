package com.bk.spellcraft.vfx.flight;

import com.bk.spellcraft.vfx.client.VfxDraw;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * "Flight": the spell in flight.
 *
 * <p>One FlightSpec drives both the cast burst and the flight trail. School/art select the
 * family set; tier selects count/size.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {
    private Flight() {}

    static final Map<String, SpriteSet> SPRITES = new HashMap<>();

    /** Global size multiplier for spawned particles, set from the current FlightSpec. */
    static float SIZE = 1f;

    /** Scales positions about an origin. */
    record ImpactSpace(Vec3 origin, float scale) {
        Vec3 position(Vec3 point) {
            // Scale 1 returns the point untouched; otherwise it moves along the line from the
            // origin. For example, origin (0,0,0), scale 0.5 and point (4,2,0) give (2,1,0).
            return scale == 1f ? point : origin.add(point.subtract(origin).scale(scale));
        }
    }

    /**
     * Both spaces start at scale 1, so positions and sizes pass through unchanged until a caller
     * swaps one in.
     */
    private static ImpactSpace impactSpace = new ImpactSpace(Vec3.ZERO, 1f);
    private static ImpactSpace birthSpace = new ImpactSpace(Vec3.ZERO, 1f);

    /**
     * Every glint_ family and crystal_chip is also registered as a stars_ alias sharing the same
     * SpriteSet. The blue tint is applied per particle in spawn.
     */
    public static void sprites(String family, SpriteSet set) {
        SPRITES.put(family, set);
        if (family.startsWith("glint_") || family.equals("crystal_chip"))
            SPRITES.put("stars_" + family, set); // blue-tinted copies for the STARS school
    }

    /**
     * Needs a loaded client level. launchFlash and satellites draw from it before spawn checks the
     * level.
     */
    static RandomSource rnd() { return Minecraft.getInstance().level.random; }
    static net.minecraft.client.multiplayer.ClientLevel level() { return Minecraft.getInstance().level; }
    /** Render-only size multiplier: keeps sparkles/embers from looking like identical stamps. */
    static float vary() { return 0.85f + rnd().nextFloat() * 0.3f; }

    static String art(String family, FlightSpec.Tier tier) {
        // The _big variant is used only when the tier asks for it and that sprite was registered.
        // glint_trail is never upgraded.
        return tier.big && !family.equals("glint_trail") && SPRITES.containsKey(family + "_big") ? family + "_big" : family;
    }

    /** Fire-art family for fire spells, the given glint family otherwise. */
    static String fam(FlightSpec sp, String glint, String fire) {
        return sp.isFire() ? fire(sp, fire) : glint;
    }

    /** Maps a fire-art family to this school's art. */
    static String fire(FlightSpec sp, String fam) {
        if (sp.school() == School.WIND) {
            return fam.contains("smoke") ? "wind_cloud" : "wind_puff";
        }
        if (sp.school() == School.FIRE) return fam;
        // A school-specific sprite for the exact fire family wins over the shared role mapping
        // below.
        String own = sp.school().art.prefix + "_" + fam;
        if (SPRITES.containsKey(own)) return own;
        // Map the fire-art request to its shared launch role.
        String s = switch (fam) {
            case "fire_smoke" -> "cloud";
            case "fire_ring24", "fire_ring", "fire_tring24" -> "ring";
            case "fire_flare" -> "flare";
            case "fire_ray", "fire_lick" -> "ray";
            case "fire_afterglow", "fire_crack", "fire_lava" -> "afterglow";
            case "fire_ember", "fire_twinkle" -> "twinkle";
            case "fire_flame" -> "trail";
            default -> "spew";
        };
        return g(sp, s);
    }

    /** Map a generic launch role to this school's art theme. */
    static String g(FlightSpec sp, String role) {
        if (sp.school() == School.WIND) {
            return switch (role) {
                case "cloud", "afterglow", "flare", "ring" -> "wind_cloud";
                case "trail", "streak", "ray" -> "wind_wisp";
                default -> "wind_puff";
            };
        }
        String own = sp.school().art.prefix + "_" + role;
        // Without a school sprite, the role falls back to the shared glint_ art, or crystal_chip
        // for "chip".
        String family = SPRITES.containsKey(own) ? own : (role.equals("chip") ? "crystal_chip" : "glint_" + role);
        // STARS uses the blue-tinted "stars_" copies.
        return sp.school() == School.STARS ? "stars_" + family : family;
    }

    /** Add one launch particle; returns null when nothing was spawned. */
    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life,
                                FlightParticle.Course course, FlightParticle.Fade fade, int delay) {
        return spawn(family, pos, vel, size, life, course, fade,
                FlightParticle.Mode.BILLBOARD, null, 0, delay);
    }

    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life) {
        return spawn(family, pos, vel, size, life, FlightParticle.Course.NONE,
                FlightParticle.Fade.NONE, FlightParticle.Mode.BILLBOARD, null, 0, 0);
    }

    /** Spawn a particle aligned to the given axis; rings and casts fade late. */
    static FlightParticle oriented(String family, Vec3 pos, Vec3 axis, float L,
                                   FlightParticle.Mode mode, int life, int delay) {
        boolean ring = family.contains("ring") || family.contains("cast");
        return spawn(family, pos, Vec3.ZERO, L, life, FlightParticle.Course.NONE,
                ring ? FlightParticle.Fade.LATE : FlightParticle.Fade.NONE, mode, axis, 0, delay);
    }

    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life,
                                FlightParticle.Course course, FlightParticle.Fade fade,
                                FlightParticle.Mode mode, Vec3 axis, int frameLife, int delay) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        SpriteSet set = SPRITES.get(family);
        // No world, an unregistered family or a non-positive life spawns nothing, and callers get
        // null.
        if (level == null || set == null || life <= 0) return null; // no real sprite = no effect
        // The impact space is applied first, then the birth space. Size below is multiplied by
        // both scales, but motion only by the impact scale.
        pos = birthSpace.position(impactSpace.position(pos));
        // Cull particles more than 64 blocks from the camera.
        if (pos.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 64.0 * 64.0) return null;
        // Reduced density drops about half of the particles.
        if (halved.getAsBoolean() && rnd().nextBoolean()) return null;
        // Star replacements share the frame count of their base family.
        boolean blue = family.startsWith("stars_");
        // Strips the six-character "stars_" prefix, so "stars_glint_spark" looks up the frames of
        // "glint_spark".
        String frames = blue ? family.substring(6) : family;
        FlightParticle p = new FlightParticle(level, set, FlightParticles.FRAMES.getOrDefault(frames, 1), pos, vel,
                size * SIZE * impactSpace.scale() * birthSpace.scale(), life, course, fade,
                mode, axis, frameLife, delay);
        // Roughly (0.25, 0.38, 1.0) as RGB multipliers.
        if (blue) p.setColor(64 / 255f, 96 / 255f, 1f); // white art tinted cobalt
        p.motionScale(impactSpace.scale());
        mc.particleEngine.add(p);
        return p;
    }

    /** Orthonormal frame perpendicular to a direction: side(angle, r). */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        static Frame along(Vec3 dir) {
            // A zero-length direction falls back to +x, so the frame is always defined.
            Vec3 ex = (dir.lengthSqr() < 1e-8) ? new Vec3(1, 0, 0) : dir.normalize();
            // A nearly vertical axis would make the cross product with +y degenerate, so +z is
            // used as the reference instead.
            Vec3 up = (Math.abs(ex.y) > 0.95) ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 ez = ex.cross(up).normalize();
            // ez and ex are unit and perpendicular, so ey is already unit length.
            Vec3 ey = ez.cross(ex);
            return new Frame(ex, ey, ez);
        }
        /**
         * Angle 0 points along ez and pi/2 along ey, at distance r from the axis.
         */
        Vec3 side(double a, double r) { return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r)); }
    }

    static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * This is public and mutable so a density setting can replace it. It defaults to full density.
     */
    public static BooleanSupplier halved = () -> false;

    /** Surface height under a point (searched from slightly above it), or null. */
    static Double floorUnder(Vec3 at) {
        Float f = VfxDraw.surfaceUnder(level(), at.x, at.y + 0.2, at.z);
        return f == null ? null : f.doubleValue();
    }

    /** Whether a cast point sits within 0.6 blocks of the floor below it. */
    static boolean onFloor(Vec3 at) {
        Double f = floorUnder(at);
        // The check is symmetric: the point may be up to 0.6 above or below the surface.
        if (f != null) return Math.abs(at.y - f) < 0.6;
        // Without a known surface, treat the point as airborne.
        return false;
    }

    /** Where a ground-settled effect ({@code lift} above the surface) sits under a cast point. */
    static Vec3 onGround(Vec3 at, double lift) {
        Double f = floorUnder(at);
        // Without a surface the effect sits lift above the cast point itself.
        return new Vec3(at.x, (f != null ? f : at.y) + lift, at.z);
    }

    /** True when an impact points steeply downward and lies near the floor. */
    static boolean floorImpact(Vec3 at, Vec3 surfaceDirection) {
        // For a unit direction, -0.9 means within about 26 degrees of straight down.
        return surfaceDirection.y < -0.9 && onFloor(at);
    }

    /** Scorch/crack at the floor point of a ground spell: a flat decal lying on the ground. */
    static FlightParticle groundCrack(FlightSpec sp, Vec3 at, float size, int life, int frameLife, int delay) {
        String family = fire(sp, "fire_crack");
        // fire() may return a shared glint_ name without the stars_ prefix that g() adds, so it is
        // added here for STARS.
        if (sp.school() == School.STARS && family.startsWith("glint_")) family = "stars_" + family;
        return spawn(family, onGround(at, 0.02), Vec3.ZERO, size, life,
                FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, FlightParticle.Mode.FLAT, UP, frameLife, delay);
    }

    /** The launch beat: flare, sparkle and a directional burst. */
    public static void launchFlash(FlightSpec sp, Vec3 at, Vec3 dir) {
        // SIZE is a global and stays at this spec's value after the call.
        SIZE = sp.size();
        if (sp.isHoly()) { holyLaunch(sp, at, dir); return; }
        FlightSpec.Tier tr = sp.tier();
        float s = sp.burstScale() * 0.7f;
        Frame fr = Frame.along(dir);
        var r = rnd();
        if (sp.isFire()) {
            oriented(fire(sp, "fire_cast"), at, dir, 2.2f * s, FlightParticle.Mode.FLAT, 16, 0); // flipbook bloom aligned to the shot
            spawn(fire(sp, "fire_flare"), at, Vec3.ZERO, 1.1f * s, 8);
            // Count scales with the tier. For example, n = 1.5 gives round(9) = 9 puffs, and n =
            // 0.5 gives 3.
            for (int m = 0; m < Math.round(6 * tr.n); m++) {   // burst puffs along the shot
                double a = r.nextDouble() * Math.PI * 2, rr = 0.02 + r.nextDouble() * 0.04;
                // Mostly forward speed (0.05 to 0.11 along the shot) plus a small random sideways
                // push (0.02 to 0.06).
                spawn(fire(sp, "fire_flame"), at, fr.ex.scale(0.05 + r.nextDouble() * 0.06)
                        .add(fr.side(a, rr)), (0.30f + sp.L() * 0.05f) * vary(), 12,
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
        } else if (sp.school().art == School.Art.LIGHTNING) {
            // A short crackle plus a ring of sparks leaving along the bolt axis.
            upright("lightning_crackle", at.add(fr.ex.scale(0.3)), 0.7f * s, 0.5f, 0.5f, r.nextBoolean(), 5, 0);
            for (int m = 0; m < Math.round(5 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2, rr = 0.02 + r.nextDouble() * 0.04;
                spawn("lightning_spark", at, fr.ex.scale(0.08 + r.nextDouble() * 0.06)
                        .add(fr.side(a, rr)), 0.2f * vary(), 8,
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
        } else {
            spawn(g(sp, "flare"), at, Vec3.ZERO, 1.1f * s, 8);
            spawn(g(sp, "twinkle"), at, Vec3.ZERO, 0.5f * s, 12);
            for (int m = 0; m < Math.round(5 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2, rr = 0.02 + r.nextDouble() * 0.03;
                spawn(art(g(sp, "spew"), tr), at, fr.ex.scale(0.05 + r.nextDouble() * 0.05)
                        .add(fr.side(a, rr)), 0.24f + sp.L() * 0.05f, 12);
            }
        }
    }

    /** Orbiting satellite wisps circling the body. */
    public static void satellites(FlightSpec sp, Vec3 at, Vec3 dir, Vec3 motion, int tick,
                                  int n, float bodyL, double radius, double spin) {
        SIZE = sp.size();
        // Returning here also avoids dividing by zero in the angle spacing below.
        if (n <= 0) return;
        Frame fr = Frame.along(dir);
        var r = rnd();
        for (int k = 0; k < n; k++) {
            // Satellites are evenly spaced by 2pi/n and rotate by spin radians per tick. For
            // example, n = 3 gives offsets 0, 2.09 and 4.19.
            double a = tick * spin + k * Math.PI * 2 / n;
            Vec3 p = at.add(fr.side(a, radius));
            String fam = fam(sp, g(sp, "trail"), "fire_flame");
            // Offsetting by k staggers the satellites, so each puffs every other tick and twinkles
            // every fourth.
            if ((tick + k) % 2 == 0) {    // small satellite puffs
                spawn(fam, p, motion.scale(0.3),
                        (0.20f + bodyL * 0.05f) * vary(), 8, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
            if ((tick + k) % 4 == 0) {
                spawn(fam(sp, g(sp, "twinkle"), "fire_twinkle"), p.add(fr.side(a + 0.3, 0.15)),
                        motion.scale(0.2).add(0, 0.004, 0), 0.22f * vary(), 8 + r.nextInt(4), FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
        }
    }

    /** Trail spawned in a scaled space about {@code origin}; each particle keeps its spawn-time scale. */
    public static void heldTrail(FlightSpec sp, List<Vec3> hist, Vec3 dir, Vec3 motion,
                                 int tick, int k, Vec3 origin, float scale) {
        // A non-finite or non-positive scale would collapse or invert positions, so no trail is
        // drawn.
        if (!Float.isFinite(scale) || scale <= 0f) return;
        // The birth space and SIZE are saved and restored in finally, so later spawns are
        // unaffected even if trail throws.
        ImpactSpace previous = birthSpace;
        float previousSize = SIZE;
        birthSpace = new ImpactSpace(origin, scale);
        try {
            trail(sp, hist, dir, motion, false, tick, k);
        } finally {
            birthSpace = previous;
            SIZE = previousSize;
        }
    }

    /** Trail without carried motion. */
    public static void trail(FlightSpec sp, List<Vec3> hist, Vec3 dir, boolean sat, int tick, int k) {
        // SIZE must be set before delegating, since spawn reads it for every particle.
        SIZE = sp.size();
        trail(sp, hist, dir, Vec3.ZERO, sat, tick, k);
    }
}
