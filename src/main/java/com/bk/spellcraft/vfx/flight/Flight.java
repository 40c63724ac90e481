package com.bk.spellcraft.vfx.flight;

import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.BOMB;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.CHIP;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.CLOUD;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.GEYSER;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Course.SMOKE;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.EARLY;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.LATE;
import static com.bk.spellcraft.vfx.flight.FlightParticle.Fade.NONE;

import com.bk.spellcraft.client.HealCastVisual;
import com.bk.spellcraft.client.ReviewedEffectAudio;
import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.flight.FlightParticle.Course;
import com.bk.spellcraft.vfx.flight.FlightParticle.Fade;
import com.bk.spellcraft.vfx.flight.FlightParticle.Mode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
 * "Flight": the spell in flight.
 *
 * <p>One FlightSpec drives both the cast burst and the flight trail. School/art select the
 * family set; tier selects count/size.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class Flight {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private Flight() {}

    /**
     * Registry of sprite sets keyed by family name, filled only through sprites(). spawn returns
     * null for any family missing here, and fire, g, art, bladeWake and Slash probe it with
     * containsKey to choose between a school's own art, a big variant, or a shared fallback.
     */
    static final Map<String, SpriteSet> SPRITES = new HashMap<>();

    /** Global size multiplier for spawned particles, set from the current FlightSpec. */
    static float SIZE = 1f;

    /** Scales positions about an origin. */
    record ImpactSpace(Vec3 origin, float scale) {
        /**
         * With scale 1 the point is returned untouched; otherwise its offset from origin is
         * multiplied by scale. Example: origin (10,0,0), scale 2, point (11,0,3) gives (12,0,6).
         */
        Vec3 position(Vec3 point) {
            return scale == 1f ? point : origin.add(point.subtract(origin).scale(scale));
        }
    }

    /**
     * Scaled space applied to every spawn position while a landing, Aftermath tick or Beam impact
     * runs, and also folded into particle size and motion; the identity space (scale 1) is in
     * effect otherwise. Callers save the previous value and restore it in finally, so nested
     * impacts unwind to the outer space.
     */
    private static ImpactSpace impactSpace = new ImpactSpace(Vec3.ZERO, 1f);
    /**
     * Second scaled space, applied after impactSpace; heldTrail sets it for one trail() call. It
     * scales position and size but, unlike impactSpace, is not passed to motionScale, so particles
     * born in it keep their unscaled speed.
     */
    private static ImpactSpace birthSpace = new ImpactSpace(Vec3.ZERO, 1f);

    /**
     * Registers or replaces a family's sprite set.
     */
    public static void sprites(String family, SpriteSet set) {
        SPRITES.put(family, set);
        // Every glint_ family and crystal_chip is stored a second time under a stars_ key sharing
        // the same set; g() returns these keys for the STARS school and spawn tints any stars_
        // family blue.
        if (family.startsWith("glint_") || family.equals("crystal_chip"))
            SPRITES.put("stars_" + family, set); // blue-tinted copies for the STARS school
    }

    /**
     * Draws from the loaded client level's random source, so a level must exist before any caller
     * asks for numbers.
     */
    static RandomSource rnd() { return Minecraft.getInstance().level.random; }
    static net.minecraft.client.multiplayer.ClientLevel level() { return Minecraft.getInstance().level; }
    /** Render-only size multiplier: keeps sparkles/embers from looking like identical stamps. */
    static float vary() { return 0.85f + rnd().nextFloat() * 0.3f; }

    /**
     * Big tiers get the family's _big variant only when such a sprite is registered; glint_trail
     * always stays as is. Example: glint_flare on a big tier with glint_flare_big registered gives
     * glint_flare_big; without it, glint_flare.
     */
    static String art(String family, FlightSpec.Tier tier) {
        return tier.big && !family.equals("glint_trail") && SPRITES.containsKey(family + "_big") ? family + "_big" : family;
    }

    /** Fire-art family for fire spells, the given glint family otherwise. */
    static String fam(FlightSpec sp, String glint, String fire) {
        // Lets one call site name both choices: fire spells route the fire family through fire(),
        // so non-fire schools with fire fx still get their own art, and all other spells take the
        // glint family as given.
        return sp.isFire() ? fire(sp, fire) : glint;
    }

    /** Maps a fire-art family to this school's art. */
    static String fire(FlightSpec sp, String fam) {
        // Wind ignores the requested art: anything whose name contains smoke becomes wind_cloud,
        // everything else wind_puff.
        if (sp.school() == School.WIND) {
            return fam.contains("smoke") ? "wind_cloud" : "wind_puff";
        }
        // The FIRE school uses fire-art families unchanged.
        if (sp.school() == School.FIRE) return fam;
        // Other schools first try their own copy, named art prefix plus underscore plus the
        // requested family, e.g. a prefix p asking for fire_smoke tries p_fire_smoke, and use it
        // only if registered.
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
        // The chosen role then resolves exactly as a generic role would, so a school without
        // p_fire_ring24 ends up with g(sp, "ring").
        return g(sp, s);
    }

    /** Map a generic launch role to this school's art theme. */
    static String g(FlightSpec sp, String role) {
        // Wind collapses every role onto three families: wisp for line-like roles, cloud for broad
        // ones, puff for the rest.
        if (sp.school() == School.WIND) {
            return switch (role) {
                case "cloud", "afterglow", "flare", "ring" -> "wind_cloud";
                case "trail", "streak", "ray" -> "wind_wisp";
                default -> "wind_puff";
            };
        }
        // Lookup order is the school's own prefix_role family if registered, else crystal_chip for
        // the chip role, else glint_role. Example: role twinkle for a school lacking its own
        // twinkle gives glint_twinkle, which STARS then turns into stars_glint_twinkle.
        String own = sp.school().art.prefix + "_" + role;
        String family = SPRITES.containsKey(own) ? own : (role.equals("chip") ? "crystal_chip" : "glint_" + role);
        // STARS uses the blue-tinted "stars_" copies.
        return sp.school() == School.STARS ? "stars_" + family : family;
    }

    /** Add one launch particle; returns null when nothing was spawned. */
    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life,
                                FlightParticle.Course course, FlightParticle.Fade fade, int delay) {
        // Billboard overload with no axis, frameLife 0 and the given course, fade and delay.
        return spawn(family, pos, vel, size, life, course, fade,
                FlightParticle.Mode.BILLBOARD, null, 0, delay);
    }

    /**
     * Plainest overload: no course, no fade, billboard mode, no delay.
     */
    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life) {
        return spawn(family, pos, vel, size, life, FlightParticle.Course.NONE,
                FlightParticle.Fade.NONE, FlightParticle.Mode.BILLBOARD, null, 0, 0);
    }

    /** Spawn a particle aligned to the given axis; rings and casts fade late. */
    static FlightParticle oriented(String family, Vec3 pos, Vec3 axis, float L,
                                   FlightParticle.Mode mode, int life, int delay) {
        // Families whose name contains ring or cast fade late, all others not at all. Velocity is
        // zero, so an oriented sprite stays where it was spawned unless a caller moves it, as Beam
        // does through alignOnBeam.
        boolean ring = family.contains("ring") || family.contains("cast");
        return spawn(family, pos, Vec3.ZERO, L, life, FlightParticle.Course.NONE,
                ring ? FlightParticle.Fade.LATE : FlightParticle.Fade.NONE, mode, axis, 0, delay);
    }

    static FlightParticle spawn(String family, Vec3 pos, Vec3 vel, float size, int life,
                                FlightParticle.Course course, FlightParticle.Fade fade,
                                FlightParticle.Mode mode, Vec3 axis, int frameLife, int delay) {
        // Every spawn in this class passes through here, so the checks and transforms below hold
        // for all of them.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        SpriteSet set = SPRITES.get(family);
        // Returns null without side effects when no level is loaded, the family has no registered
        // sprite, or life is zero or negative; callers test the result before calling methods such
        // as grow, thrown or anchor on it.
        if (level == null || set == null || life <= 0) return null; // no real sprite = no effect
        // Impact space is applied first, then birth space, and the camera cull below uses the
        // transformed point, so a scaled impact can push particles past the 64-block limit.
        pos = birthSpace.position(impactSpace.position(pos));
        // Cull particles more than 64 blocks from the camera.
        if (pos.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 64.0 * 64.0) return null;
        // Reduced density drops about half of the particles.
        if (halved.getAsBoolean() && rnd().nextBoolean()) return null;
        // Star replacements share the frame count of their base family.
        boolean blue = family.startsWith("stars_");
        // Removes the six-character stars_ prefix so frame counts are looked up by the base family
        // name.
        String frames = blue ? family.substring(6) : family;
        // A family absent from FlightParticles.FRAMES gets one frame. Final size is size × SIZE ×
        // both space scales; example: size 0.5, SIZE 1.2, impact scale 2, birth scale 1 gives 1.2.
        FlightParticle p = new FlightParticle(level, set, FlightParticles.FRAMES.getOrDefault(frames, 1), pos, vel,
                size * SIZE * impactSpace.scale() * birthSpace.scale(), life, course, fade,
                mode, axis, frameLife, delay);
        if (blue) p.setColor(64 / 255f, 96 / 255f, 1f); // white art tinted cobalt
        // Only the impact scale reaches the particle's motion, matching how impact positions are
        // spread out about the impact origin.
        p.motionScale(impactSpace.scale());
        mc.particleEngine.add(p);
        return p;
    }

    /** Orthonormal frame perpendicular to a direction: side(angle, r). */
    record Frame(Vec3 ex, Vec3 ey, Vec3 ez) {
        /**
         * ex is dir normalised, or +x for a near-zero dir. The helper up vector is world up unless
         * ex is within about 18 degrees of vertical (|ex.y| > 0.95), where z is used instead to
         * keep the cross product from vanishing.
         */
        static Frame along(Vec3 dir) {
            Vec3 ex = (dir.lengthSqr() < 1e-8) ? new Vec3(1, 0, 0) : dir.normalize();
            Vec3 up = (Math.abs(ex.y) > 0.95) ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            // ez = ex × up and ey = ez × ex give a right-handed orthonormal frame. Example: dir
            // (1,0,0) gives ez (0,0,1) and ey (0,1,0).
            Vec3 ez = ex.cross(up).normalize();
            Vec3 ey = ez.cross(ex);
            return new Frame(ex, ey, ez);
        }
        /**
         * Point on a circle of radius r in the plane perpendicular to ex: angle 0 lies along ez
         * and angle π/2 along ey.
         */
        Vec3 side(double a, double r) { return ey.scale(Math.sin(a) * r).add(ez.scale(Math.cos(a) * r)); }
    }

    /**
     * World up, used as the axis for flat ground decals and upright effects.
     */
    static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Replaceable switch read on every spawn; when it returns true, each particle that survived
     * the distance cull is dropped with probability one half. Defaults to never halving.
     */
    public static BooleanSupplier halved = () -> false;

    /** Surface height under a point (searched from slightly above it), or null. */
    static Double floorUnder(Vec3 at) {
        // VfxDraw.surfaceUnder is queried 0.2 above the point; a null result (no surface found)
        // stays null after the Float to Double conversion.
        Float f = VfxDraw.surfaceUnder(level(), at.x, at.y + 0.2, at.z);
        return f == null ? null : f.doubleValue();
    }

    /** Whether a cast point sits within 0.6 blocks of the floor below it. */
    static boolean onFloor(Vec3 at) {
        Double f = floorUnder(at);
        // Example: a point at y 64.3 over a surface at 64.0 is on the floor (0.3 < 0.6); at 64.7
        // it is not.
        if (f != null) return Math.abs(at.y - f) < 0.6;
        // Without a known surface, treat the point as airborne.
        return false;
    }

    /** Where a ground-settled effect ({@code lift} above the surface) sits under a cast point. */
    static Vec3 onGround(Vec3 at, double lift) {
        Double f = floorUnder(at);
        // x and z are kept; y becomes surface height plus lift, or the point's own height plus
        // lift when no surface is found, so callers always get a usable position.
        return new Vec3(at.x, (f != null ? f : at.y) + lift, at.z);
    }

    /** True when an impact points steeply downward and lies near the floor. */
    static boolean floorImpact(Vec3 at, Vec3 surfaceDirection) {
        // Expects a direction from surface(), which points into the face hit; a hit on a block's
        // top face gives (0,-1,0), so y below -0.9 selects floor hits that are also within 0.6 of
        // the surface.
        return surfaceDirection.y < -0.9 && onFloor(at);
    }

    /** Scorch/crack at the floor point of a ground spell: a flat decal lying on the ground. */
    static FlightParticle groundCrack(FlightSpec sp, Vec3 at, float size, int life, int frameLife, int delay) {
        String family = fire(sp, "fire_crack");
        // For STARS, a result still starting with glint_ is swapped for its blue stars_ copy
        // registered by sprites().
        if (sp.school() == School.STARS && family.startsWith("glint_")) family = "stars_" + family;
        // Laid flat facing up, 0.02 above the floor found under the point (or above the point
        // itself when none is found), fading early.
        return spawn(family, onGround(at, 0.02), Vec3.ZERO, size, life,
                FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, FlightParticle.Mode.FLAT, UP, frameLife, delay);
    }

    /** The launch beat: flare, sparkle and a directional burst. */
    public static void launchFlash(FlightSpec sp, Vec3 at, Vec3 dir) {
        // SIZE is set first so every particle below, holy branch included, takes this spec's size.
        SIZE = sp.size();
        if (sp.isHoly()) { holyLaunch(sp, at, dir); return; }
        FlightSpec.Tier tr = sp.tier();
        // The launch uses 70% of the spec's burst scale.
        float s = sp.burstScale() * 0.7f;
        Frame fr = Frame.along(dir);
        var r = rnd();
        if (sp.isFire()) {
            oriented(fire(sp, "fire_cast"), at, dir, 2.2f * s, FlightParticle.Mode.FLAT, 16, 0); // flipbook bloom aligned to the shot
            spawn(fire(sp, "fire_flare"), at, Vec3.ZERO, 1.1f * s, 8);
            // Count is 6 × tier n, rounded. Each puff moves forward along ex at 0.05 to 0.11 per
            // tick plus a sideways drift of 0.02 to 0.06 in a random direction around the shot.
            for (int m = 0; m < Math.round(6 * tr.n); m++) {   // burst puffs along the shot
                double a = r.nextDouble() * Math.PI * 2, rr = 0.02 + r.nextDouble() * 0.04;
                spawn(fire(sp, "fire_flame"), at, fr.ex.scale(0.05 + r.nextDouble() * 0.06)
                        .add(fr.side(a, rr)), (0.30f + sp.L() * 0.05f) * vary(), 12,
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
        } else if (sp.school().art == School.Art.LIGHTNING) {
            // A short crackle plus a ring of sparks leaving along the bolt axis.
            upright("lightning_crackle", at.add(fr.ex.scale(0.3)), 0.7f * s, 0.5f, 0.5f, r.nextBoolean(), 5, 0);
            // Five sparks per tier n, faster forward (0.08 to 0.14) and short-lived (8 ticks)
            // compared with the fire puffs.
            for (int m = 0; m < Math.round(5 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2, rr = 0.02 + r.nextDouble() * 0.04;
                spawn("lightning_spark", at, fr.ex.scale(0.08 + r.nextDouble() * 0.06)
                        .add(fr.side(a, rr)), 0.2f * vary(), 8,
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
        } else {
            // Other schools: a flare and a twinkle at the hand, then spew puffs that use the _big
            // variant on big tiers through art().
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
        // SIZE is set before the early return so it always reflects the last spec used.
        SIZE = sp.size();
        // Zero or negative counts return here, which also avoids dividing by n below.
        if (n <= 0) return;
        Frame fr = Frame.along(dir);
        var r = rnd();
        for (int k = 0; k < n; k++) {
            // Satellite k sits at angle tick × spin + k × 2π / n, so the satellites stay evenly
            // spaced while the whole ring turns spin radians per tick. Example: n 3 places them
            // 120 degrees apart.
            double a = tick * spin + k * Math.PI * 2 / n;
            Vec3 p = at.add(fr.side(a, radius));
            String fam = fam(sp, g(sp, "trail"), "fire_flame");
            // The parity of tick + k alternates which satellites emit, so each one emits a puff
            // every other tick and neighbours take turns.
            if ((tick + k) % 2 == 0) {    // small satellite puffs
                spawn(fam, p, motion.scale(0.3),
                        (0.20f + bodyL * 0.05f) * vary(), 8, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
            // Every fourth tick per satellite adds a twinkle offset 0.15 from it at an angle 0.3
            // radians ahead, drifting up with 20% of the body motion.
            if ((tick + k) % 4 == 0) {
                spawn(fam(sp, g(sp, "twinkle"), "fire_twinkle"), p.add(fr.side(a + 0.3, 0.15)),
                        motion.scale(0.2).add(0, 0.004, 0), 0.22f * vary(), 8 + r.nextInt(4), FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
        }
    }

    /** Trail spawned in a scaled space about {@code origin}; each particle keeps its spawn-time scale. */
    public static void heldTrail(FlightSpec sp, List<Vec3> hist, Vec3 dir, Vec3 motion,
                                 int tick, int k, Vec3 origin, float scale) {
        // NaN, infinite, zero and negative scales return without drawing, since they would
        // collapse or mirror the trail about origin.
        if (!Float.isFinite(scale) || scale <= 0f) return;
        // birthSpace and SIZE are saved here and restored in finally, because trail() overwrites
        // SIZE and an exception must not leave later spawns in the scaled space.
        ImpactSpace previous = birthSpace;
        float previousSize = SIZE;
        birthSpace = new ImpactSpace(origin, scale);
        try {
            // Always the full trail, never the thin cast-fan stream.
            trail(sp, hist, dir, motion, false, tick, k);
        } finally {
            birthSpace = previous;
            SIZE = previousSize;
        }
    }

    /** Trail without carried motion. */
    public static void trail(FlightSpec sp, List<Vec3> hist, Vec3 dir, boolean sat, int tick, int k) {
        // Passes zero carried motion; the full overload sets SIZE again.
        SIZE = sp.size();
        trail(sp, hist, dir, Vec3.ZERO, sat, tick, k);
    }

    /**
     * Contract for multi-tick effects: tick() is called repeatedly and returns true while the
     * effect continues and false once it is finished.
     */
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
        SIZE = sp.size();
        // At least two path points are needed, because every emit interpolates between hist[idx]
        // and hist[idx + 1].
        if (hist.size() < 2) return;

        // WIND has its own trail.
        if (sp.school() == School.WIND) { windTrail(sp, hist, dir, motion, sat); return; }
        FlightSpec.Tier tr = sp.tier();
        RandomSource r = rnd();
        // n is 1 for a cast fan; otherwise trail() × tier n, tripled for fire, rounded, and at
        // least 1. Example: trail 2, tier n 1.5, fire gives round(9.0) = 9 emits.
        final int n = sat ? 1 : Math.max(1, Math.round(sp.trail()
                * tr.n * (sp.isFire() ? 3.0f : 1.0f)));
        Frame fr = Frame.along(dir);

        // BLADE effects laid out in the blade's own frame around the held origin ({@code hist.get(0)});
        // a cast fan skips them.
        if (sp.isBlade() && !sat) {
            // The three returned axes are used as along-travel (bf[0]), lift (bf[1]) and
            // across-span (bf[2]) directions for every blade effect below.
            Vec3[] bf = BladeDraw.frame(dir, sp.tilt());
            if (sp.isRing()) {
                // RING: motes scattered around the rim.
                float R = sp.bodyL()*13f/32f;
                // Four rim motes per tick at random angles on a circle of radius 13/32 body
                // lengths, the same 32-unit scale the blade texture math uses below.
                for (int m = 0; m < 4; m++) {
                    double a = r.nextDouble()*Math.PI*2.0;
                    Vec3 rim = hist.get(0).add(bf[0].scale(Math.cos(a)*R)).add(bf[2].scale(Math.sin(a)*R));
                    // Each rim mote drifts a little outward in the ring plane, slightly back along
                    // bf[0] and up.
                    Vec3 vel = bf[0].scale(Math.cos(a)*0.006-0.010).add(bf[2].scale(Math.sin(a)*0.006)).add(0, 0.003, 0);
                    if (sp.isHoly()) spawn("holy_dust", rim, vel, 0.22f * vary(), 20, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                    else             spawn(g(sp,"trail"),  rim, vel, 0.26f * vary(), 16);
                }
                // lighter trickle at the front of the ring
                if (tick % 3 == 0) {
                    // The front point is one rim radius ahead along bf[0].
                    Vec3 front = hist.get(0).add(bf[0].scale(R));
                    spawn(sp.isHoly() ? "holy_twinkle" : g(sp, "twinkle"), front, bf[0].scale(0.01), 0.34f * vary(), 14, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                }
            } else {

            float beat = (tick % 16) / 16.0f;
            // beat runs 0 to 15/16 over each 16 ticks, so crest rises from 0.12 at tick 0 to about
            // 0.955 at tick 15 (0.12 + 0.95 × 0.879), spreading the spark pair outward.
            float crest = 0.12f + 0.95f*beat*beat;            // crest builds quadratically over a 16-tick cycle
            // curve of the blade form (0 → treated as 1)
            float cv = sp.figure().curve <= 0f ? 1f : sp.figure().curve;
            // Tick 15 of each 16-tick cycle is the flare tick used for the tip motes below.
            boolean flare = (tick % 16) == 15;

            // a pair of sparks on the curved rim at ±crest, moving outward as the cycle builds
            if (crest < 1f) for (int mir = -1; mir <= 1; mir += 2) {
                // Rim geometry in texture pixels: v is the span position in [-1, 1] and q = sqrt(1
                // − v²) a circular profile. With cv 1, xf runs from 9 at the tips (q 0) to 29 at
                // the centre (q 1); subtracting the 16-pixel centre and dividing by 32 turns it
                // into body lengths along bf[0].
                float v = mir*crest, q = (float) Math.sqrt(Math.max(0f, 1f - v*v));
                float xf = 29f - 20f*cv + 20f*cv*q;           // rim row on the 32px blade texture
                Vec3 at = hist.get(0).add(bf[0].scale((xf-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14f/32.0*sp.bodyL()));
                // Sparks move back along bf[0] and outward toward their own side of the span.
                Vec3 vel = bf[0].scale(-0.035 - r.nextDouble()*0.02).add(bf[2].scale(mir*0.008)).add(0, 0.004, 0);
                if (sp.isHoly()) spawn("holy_dust", at, vel, 0.22f*vary(), 10, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                else             spawn(g(sp,"twinkle"), at, vel, 0.22f*vary(), 10);
            }
            // cloud puffs just behind the rim
            if (tick % 2 == 0) {
                // v spans ±0.75 of the half-width; xb sits behind the rim by (2 + 6q) × cv pixels
                // plus half a pixel, so puffs hug the inside of the curve.
                double v = (r.nextDouble()-0.5) * 1.5;
                float q = (float) Math.sqrt(Math.max(0.0, 1.0 - v*v));
                float xb = 29f - 20f*cv + 20f*cv*q - (2f + 6f*q)*cv - 0.5f;
                Vec3 at = hist.get(0).add(bf[0].scale((xb-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14.0/32.0*sp.bodyL()));
                spawn(sp.isHoly() ? "holy_glow" : g(sp, "cloud"), at,
                        bf[0].scale(-0.015).add(0, 0.002, 0), 0.30f*vary(), 10, FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, 0);
            }
            // a few sparkles inside the blade body
            if (tick % 3 == 1) {
                // Same profile with v in ±0.8 and only 60% of the inset depth, placing sparkles
                // between rim and back edge, lifted 0.03 along bf[1].
                double v = (r.nextDouble()-0.5) * 1.6;
                float q = (float) Math.sqrt(Math.max(0.0, 1.0 - v*v));
                float xm = 29f - 20f*cv + 20f*cv*q - (2f + 6f*q)*cv*0.6f;
                Vec3 at = hist.get(0).add(bf[0].scale((xm-16f)/32.0*sp.bodyL())).add(bf[2].scale(v*14.0/32.0*sp.bodyL())).add(bf[1].scale(0.03));
                spawn(sp.isHoly() ? "holy_dust" : g(sp, "twinkle"), at, bf[1].scale(0.006), 0.20f*vary(), 12, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            }
            // motes at both tips; on the flare tick, three stronger ones per tip
            for (int side = -1; side <= 1; side += 2) {
                // Tips emit on even ticks and on the flare tick; the flare tick sends three motes
                // per tip with outward speed 0.020, 0.030, 0.040 and extra rise 0, 0.004, 0.008.
                if (flare || tick % 2 != 1) {
                    for (int q = 0; q < (flare ? 3 : 1); q++) {
                        // Each tip lies 14/32 body lengths to its side and
                        // BladeDraw.tipBack(figure) body lengths behind the held origin.
                        Vec3 tip = hist.get(0).add(bf[2].scale(side*sp.bodyL()*14f/32f))
                                .subtract(bf[0].scale(sp.bodyL()*BladeDraw.tipBack(sp.figure())));
                        Vec3 vel = bf[2].scale(side*(flare ? 0.020 + q*0.010 : 0.006)).add(0, 0.003 + (flare ? 0.004*q : 0), 0);
                        // Off the flare tick, a tip uses the twinkle family when tick + side is
                        // divisible by 4 and the trail family otherwise.
                        boolean twinkle = flare || (tick + side) % 4 == 0;
                        if (sp.isHoly()) spawn(twinkle ? "holy_twinkle" : "holy_mote", tip, vel, 0.30f*vary(), 18, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                        else             spawn(twinkle ? g(sp, "twinkle") : g(sp, "trail"), tip, vel, 0.36f*vary(), 18);
                    }
                }
            }
            // wake mote behind the blade
            if (tick % 2 == 0) {
                // Wake point lies BladeDraw.wakeBack(figure) body lengths behind the held origin,
                // drifting back and slightly up.
                Vec3 back = hist.get(0).subtract(bf[0].scale(sp.bodyL()*BladeDraw.wakeBack(sp.figure())));
                Vec3 vel = bf[0].scale(-0.01).add(0, 0.002, 0);
                if (sp.isHoly()) spawn("holy_mote", back, vel, 0.30f*vary(), 16, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
                else             spawn(g(sp, "trail"), back, vel, 0.30f*vary(), 16);
            }
            }
        }

        // STREAKS: occasional chips shed just behind the head.
        if (sp.streak() && !sat && tick % 3 == 0 && hist.size() > 3) {
            // The caller requires more than three points so indices 1 to 3 from 1 + nextInt(3)
            // exist, keeping chips just behind the head.
            Vec3 at = hist.get(1 + r.nextInt(3));
            double a = r.nextDouble() * Math.PI * 2;
            // Chips sit half of rw() out from the path, drift back, sideways and down, and never
            // fade.
            spawn(g(sp, "chip"), at.add(fr.side(a, sp.rw() * 0.5)),
                    fr.ex.scale(-0.010).add(fr.side(a, 0.02)).add(0, -0.010, 0),
                    0.20f + sp.L() * 0.05f, 10, FlightParticle.Course.NONE, FlightParticle.Fade.NONE, 0);
        }

        // An emit fires only when (3 × tick + 7 × m + k) mod 4 is below 2 (below 1 for a fan), so
        // about half (a quarter) fire and the pattern shifts with tick and trail index k. Example:
        // tick 1, m 0, k 0 gives 3 and is skipped.
        for (int m = 0; m < n; m++) {
            // only some emits fire each tick (fewer for a cast fan)
            if ((tick * 3 + m * 7 + k) % 4 >= (sat ? 1 : 2)) continue;
            // pick a point along the path, biased toward the head by the power curve
            int loIdx = 0;
            // u = r^1.6 is skewed toward 0, and idx = floor(u × (size − 1)). Example: 10 points
            // and r 0.5 give u ≈ 0.33 and idx 2.
            double u = Math.pow(r.nextDouble(), 1.6);
            int idx = loIdx + (int) Math.floor(u * Math.max(1, hist.size() - 1 - loIdx));
            // Both indices are clamped to the last point; the emit point is a random fraction of
            // the way from hist[idx] to the next entry.
            Vec3 p0 = hist.get(Math.min(idx, hist.size() - 1));
            Vec3 p1 = hist.get(Math.min(idx + 1, hist.size() - 1));
            Vec3 at = p0.add(p1.subtract(p0).scale(r.nextDouble()));
            double a = r.nextDouble() * Math.PI * 2;
            // rr is 0.35 of rw() and side a unit vector at a random angle perpendicular to the
            // travel direction; every branch below offsets from the path by multiples of these.
            double rr = sp.rw() * 0.35;
            Vec3 side = fr.side(a, 1.0);

            if (sp.isFire()) {
                // Fire trail: flames twisting around the path, plus a wider spew at big tiers.
                boolean big = tr.big;
                // 2.39996 radians is the golden angle, so successive emits spread around the path
                // without lining up.
                double turn = (tick * 2 + m) * 2.39996 + k;               // golden-angle twist
                // alternate a wider, further-back flame and a tighter one per emit
                boolean moon = (tick + m) % 2 == 0;
                Vec3 hand = fr.side(turn, 1.0);
                // Emits with even tick + m sit 1.15 × rr out and 0.12 L() back with 10% larger
                // flames; the others 0.70 × rr out and 0.02 L() back with 10% smaller ones.
                double rs = rr * (moon ? 1.15 : 0.70);
                double back = (moon ? 0.12 : 0.02) * sp.L();
                // Flames carry 90% of the projectile motion plus an outward push along their twist
                // direction and a small rise; size also varies ±10%.
                spawn(fire(sp,"fire_flame"), at.add(hand.scale(rs)).subtract(fr.ex.scale(back)),
                        motion.scale(0.9).add(hand.scale(0.020 + r.nextDouble() * 0.015)).add(0, 0.008, 0),
                        (0.28f + sp.L() * 0.06f) * (moon ? 1.10f : 0.90f) * (0.9f + r.nextFloat() * 0.2f),
                        24, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                // Big tiers add a wider spew, looked up through fire(), which maps
                // flight_fire_spew to the spew role for schools without their own copy.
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
                // Only emit 0 on even ticks, placed at 3 × rr and pulled inward faster than the
                // motes.
                if (m == 0 && tick % 2 == 0) spawn(g(sp, "twinkle"), at.add(side.scale(rr * 3.0)),
                        motion.scale(0.7).subtract(side.scale(0.030)),
                        (0.36f + sp.L() * 0.08f) * vary(), 12, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);

            } else if (sp.school().art == School.Art.DARK) {
                // Dark trail: soul wisps, an occasional eye and a light sprinkle of cloud.
                if (m == 0) {
                    // All three dark extras are limited to emit 0, so the dark trail density does
                    // not grow with n.
                    spawn("dark_soul", at.add(side.scale(rr*1.2)),
                            motion.scale(0.8).add(side.scale(0.008)).add(0, 0.006, 0),
                            (0.29f + sp.L()*0.06f) * (0.7f + 0.3f * tr.s) * vary(), 32, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                }
                // Eyes appear only on ticks where tick mod 5 is 2.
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
                    // Sparks live 5 to 7 ticks and take 35% of the motion, so they fall behind the
                    // head quickly.
                    spawn("lightning_spark", at.add(side.scale(rr * 1.4)),
                            motion.scale(0.35).add(side.scale(0.015)),
                            (0.24f + sp.L()*0.05f) * vary(), 5 + r.nextInt(3), FlightParticle.Course.TRAIL, FlightParticle.Fade.NONE, 0);
                    // Every third tick a crackle cross aligned with the travel axis sits 0.15 body
                    // lengths behind the point and lives 4 ticks.
                    if (tick % 3 == 0) {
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
                // Same golden-angle twist as the fire branch, one twist direction per emit.
                Vec3 hand = fr.side(turn, 1.0);
                spawn("blood_flame", at.add(hand.scale(rr*1.1)).subtract(fr.ex.scale(0.06*sp.L())),
                        motion.scale(0.88).add(hand.scale(0.015)).add(0, 0.010, 0),
                        (0.26f + sp.L()*0.06f) * vary(), 20, FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
                // A mist mote on odd ticks for emit 0, using the CHIP course with no fade.
                if (m == 0 && tick % 2 == 1) {
                    spawn(g(sp, "trail"), at.add(side.scale(rr)), motion.scale(0.3).add(side.scale(0.010)),
                            (0.26f + sp.L()*0.07f) * vary(), 18, FlightParticle.Course.CHIP, FlightParticle.Fade.NONE, 0);
                }

            } else if (sp.school().art == School.Art.ROT) {
                // Rot trail: fluttering butterflies, otherwise plain trail motes.
                if (m == 0 && tick % 2 == 0) {
                    // Butterflies on even ticks for emit 0; every other case draws a plain trail
                    // mote through the simple spawn, with no course or fade.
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
                // HUGE tier only, emit 0 on even ticks: a leaf falling 0.010 to 0.018 per tick
                // with a small random sideways drift.
                if (tr == FlightSpec.Tier.HUGE && m == 0 && tick % 2 == 0) {
                    spawn("holy_leaf10", at.add(side.scale(rr*1.5)),
                            new Vec3((r.nextDouble()-0.5)*0.015, -0.010 - r.nextDouble()*0.008, (r.nextDouble()-0.5)*0.015),
                            0.13f*vary(), 30, FlightParticle.Course.LEAF, FlightParticle.Fade.LATE, 0);
                }

            } else {
                // Default trail; smaller for SMALL glint/holy-school projectiles.
                float small = tr == FlightSpec.Tier.SMALL && (sp.school().art == School.Art.GLINT || sp.school() == School.HOLY) ? 0.7f : 1f;
                // The 0.7 factor applies only to SMALL tiers of the GLINT art or the HOLY school;
                // life is 24 to 39 ticks.
                spawn(g(sp, "trail"), at.add(side.scale(rr)), side.scale(0.006).add(0, 0.003, 0),
                        (0.45f + sp.L() * 0.14f) * (0.6f + 0.4f * tr.s) * small, 24 + r.nextInt(16));
            }
        }

        // FIRE: a flat growing ring at the head every 4 ticks, sized by the body length.
        if (sp.isFire() && !sat && tick % 4 == 0) {
            FlightParticle ring = oriented(fire(sp,"fire_tring24"), hist.get(0), dir, 1.35f * sp.bodyL(),
                    FlightParticle.Mode.FLAT, 18, 0);
            // grow is applied only when oriented returned a particle; it returns null when culled
            // or when the family has no sprite.
            if (ring != null) ring.grow(0.30f);
        }

        // occasional bright sparkle along the path (fire uses {@code fire_twinkle})
        if (tick % 9 == (k * 4) % 9 && hist.size() > 4) {
            // Requires more than four points; 2 + nextInt(size − 3) picks indices 2 to size − 2.
            // The tick test fires once every 9 ticks at a phase set by k, e.g. k 1 fires when tick
            // mod 9 is 4.
            Vec3 at = hist.get(2 + r.nextInt(hist.size() - 3));
            spawn(sp.isHoly() ? "holy_twinkle" : fam(sp, g(sp, "twinkle"), "fire_twinkle"), at, new Vec3(0, 0.002, 0),
                    (0.34f + sp.L() * 0.12f) * tr.s, 12);
        }
    }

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
        // Rows are read by index in bladeWake and Slash.tick, and each numeric cell is cast with
        // (float), so every number in these tables has to be a float literal; a double literal
        // would fail the cast when read.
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
        // Slash.tick looks this table up by the WIND school rather than by art prefix.
        SLASH_PARTS.put("wind", new Object[][]{
                {"wind_wisp", 0.80f, 0.30f, 0.55f, 0.93f, 0.001f, 0.0f},
                {"wind_puff", 0.50f, 0.34f, 0.45f, 0.92f, 0.002f, 0.0f},
                {"wind_cloud", 0.20f, 0.50f, 0.35f, 0.94f, 0.002f, 0.0f}});
        // Fallback table for any art prefix without its own entry in Slash.tick, and the only
        // table bladeWake reads.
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
        // SIZE is forced to 1 so the wake's size does not depend on whichever spec ran last, then
        // restored in finally.
        float saved = SIZE;
        SIZE = 1;
        try {
            RandomSource random = rnd();
            for (Object[] part : SLASH_PARTS.get("glint")) {
                String family = (String) part[0];
                // Rows whose family has no registered sprite are skipped rather than spawning
                // nothing repeatedly.
                if (!SPRITES.containsKey(family)) {
                    continue;
                }
                // mob is the expected spawn count for this row: each pass spawns with probability
                // min(mob, 1) and subtracts 1, so the fraction becomes a final chance. Example:
                // rate 2, share 0.9, strength 1 gives 1.8, one certain spawn then one at 80%.
                double mob = rate * (float) part[1] * strength;
                while (mob > 0) {
                    if (random.nextDouble() < mob) {
                        // along picks the same fraction on both edges, so was and at are the same
                        // blade point one tick apart.
                        double along = random.nextDouble();
                        double between = random.nextDouble();
                        Vec3 was = oldNear.lerp(oldFar, along); // where the trail point sat last tick
                        Vec3 at = near.lerp(far, along);        // where it sits now — the blade's own motion
                        // Motion is that point's travel since last tick, scaled by the carry
                        // column.
                        Vec3 motion = at.subtract(was).scale((float) part[3]);
                        // Squared length 0.16 is speed 0.4; faster motion is rescaled to exactly
                        // 0.4.
                        if (motion.lengthSqr() > 0.16) {
                            motion = motion.normalize().scale(0.4); // cap the trail's run length
                        }
                        // Position is a random point between the old and new edge positions;
                        // upward speed adds the rise column, size varies ±30% around the size
                        // column, life is 10 to 15, and one in five starts a tick late.
                        FlightParticle trail = spawn(family, was.lerp(at, between),
                                motion.add(0, (float) part[5], 0), (float) part[2] * (0.7f + random.nextFloat() * 0.6f),
                                10 + random.nextInt(6), FlightParticle.Course.THROWN, FlightParticle.Fade.LATE,
                                random.nextDouble() < 0.2 ? 1 : 0);
                        if (trail != null) {
                            // The drag and gravity columns reach the particle only when it was
                            // spawned.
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
        /**
         * Ticks elapsed; tick() reads it for phase and progress and advances it on every running
         * call.
         */
        int t;

        public Slash(final FlightSpec sp, final Vec3 pivot, final Vec3 fwd, final float sweep,
                     final float reach, final int ticks, final int rate, final float scale, final boolean single) {
            this.sp = sp;
            this.pivot = pivot;
            // Forward is flattened onto the horizontal plane and normalised, defaulting to +x when
            // the given direction is near vertical.
            final Vec3 f = new Vec3(fwd.x, 0, fwd.z);
            this.fwd = f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
            // Side is forward turned 90 degrees about the vertical, spanning the swing plane with
            // it.
            this.side = new Vec3(-this.fwd.z, 0, this.fwd.x);
            this.sweep = sweep;
            this.reach = reach;
            // Clamped to at least 1 because it divides swing progress in tick().
            this.ticks = Math.max(1, ticks);
            this.rate = rate;
            this.scale = scale;
            this.single = single;
        }

        /** A point on the arc at progress {@code q} of the given swing, at distance {@code r} from the pivot. */
        private Vec3 point(final int swing, final double q, final double r) {
            // Swing 0 runs from −sweep/2 to +sweep/2 as q goes 0 to 1; swing 1 runs back from
            // +sweep/2.
            final double a0 = swing == 0 ? -sweep / 2 : sweep / 2;
            final double dir = swing == 0 ? 1 : -1;
            final double tilt = swing == 0 ? 0.35 : -0.5; // rises through the cut, chops down after
            final double a = a0 + dir * sweep * q;
            // Height adds sin(a) × r × tilt plus a constant 0.20 r (swing 0) or −0.10 r (swing 1).
            // Example: sweep π, q 0.5 on swing 0 gives a 0, the point straight ahead at distance r
            // and raised 0.2 r.
            return pivot.add(fwd.scale(Math.cos(a) * r))
                    .add(side.scale(Math.sin(a) * r))
                    .add(0, Math.sin(a) * r * tilt + (swing == 0 ? 0.20 : -0.10) * r, 0);
        }

        @Override
        public boolean tick() {
            // SIZE is set on every call, including idle ticks, so particles follow this spec.
            SIZE = sp.size();
            // A single slash ends after ticks calls; a double ends after tick 14 + ticks + 1, its
            // second swing taking ticks + 2 slots starting at tick 14.
            final int last = single ? ticks : 14 + ticks + 2;
            if (t >= last) {
                return false;
            }
            // Between the end of the first swing and tick 14 the result is −1: those ticks only
            // advance t. Example: ticks 8 idles on ticks 8 to 13.
            final int swing = t < ticks ? 0 : !single && t >= 14 ? 1 : -1;
            if (swing < 0) {
                t++;
                return true;
            }
            final RandomSource r = rnd();
            // k is the progress at the middle of this tick's slot and kPrev one slot earlier, so
            // particles fill the arc swept since the previous tick. Example: ticks 8, t 3 gives k
            // 0.4375 and kPrev 0.3125.
            final int n0 = swing == 0 ? ticks : ticks + 2;
            final double k = swing == 0 ? (t + 0.5) / ticks : (t - 14 + 0.5) / (ticks + 2);
            final double kPrev = k - 1.0 / n0;
            // Crescent points along this tick's chord, then the school's slash parts.
            {
                final String tw = sp.isHoly() ? "holy_twinkle" : g(sp, "twinkle");
                for (int m = 0; m < 10; m++) {
                    // Ten crescent points at radii evenly spread from 0.40 out to reach, all at
                    // this slot's midpoint, lasting 3 ticks.
                    final double rr = 0.40 + (reach - 0.40) * (m + 0.5) / 10;
                    spawn(tw, point(swing, k, rr), Vec3.ZERO, 0.16f, 3);
                }
                // Wind is looked up by school, other schools by art prefix, and any prefix without
                // a table uses the glint table.
                final Object[][] parts = SLASH_PARTS.getOrDefault(sp.school() == School.WIND ? "wind" : sp.school().art.prefix,
                        SLASH_PARTS.get("glint"));
                // The return swing throws 40% more of every part.
                final float mul2 = swing == 0 ? 1.0f : 1.4f;
                for (final Object[] part : parts) {
                    final String fam = (String) part[0];
                    if (!SPRITES.containsKey(fam)) {
                        continue;
                    }
                    final float share = (float) part[1];
                    final float size = (float) part[2];
                    final float carry = (float) part[3];
                    final float drag = (float) part[4];
                    final float rise = (float) part[5];
                    final float gravity = (float) part[6];
                    // Same fractional-count loop as bladeWake: the integer part spawns for sure
                    // and the remainder becomes a final chance.
                    double n = rate * share * mul2;
                    while (n > 0) {
                        if (r.nextDouble() < n) {
                            // q is uniform within this tick's slot, so parts spread along the
                            // whole swept chord instead of bunching at its midpoint.
                            final double q = kPrev + (k - kPrev) * r.nextDouble();
                            final double rr = 0.40 + (reach - 0.40) * r.nextDouble();
                            final Vec3 at = point(swing, q, rr);
                            // was is the same radius one slot earlier, so velocity follows the
                            // blade's own travel scaled by carry, plus small jitter and the rise
                            // column.
                            final Vec3 was = point(swing, q - (k - kPrev), rr); // the blade's own motion
                            final Vec3 vel = at.subtract(was).scale(carry)
                                    .add((r.nextDouble() - 0.5) * 0.010, (double) rise + (r.nextDouble() - 0.5) * 0.004,
                                            (r.nextDouble() - 0.5) * 0.010);
                            FlightParticle p = spawn(fam, at, vel,
                                    size * scale * (0.7f + r.nextFloat() * 0.6f), 10 + r.nextInt(6),
                                    FlightParticle.Course.THROWN, FlightParticle.Fade.LATE, r.nextDouble() < 0.2 ? 1 : 0);
                            if (p != null) {
                                // drag and gravity from the table are applied only when the part
                                // was spawned.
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

    /**
     * Dissolves a figure: particles shed from a curved outline across its width and drift
     * forward, then a flare at {@code at} and a few clouds spread across the width. Holy
     * specs use holy dust, twinkles, flare and glow.
     */
    public static void dissolve(final FlightSpec sp, final Vec3 at, final Vec3 dir) {
        // SIZE is set once, so all 56 outline particles, the flare and the clouds share this
        // spec's size.
        SIZE = sp.size();
        final RandomSource r = rnd();
        final Frame fr0 = Frame.along(dir);
        final double c = Math.cos(sp.tilt());
        final double sn = Math.sin(sp.tilt());
        final Vec3 ex = fr0.ex;
        // ey and ez are the frame's ey and ez rotated by tilt about ex, so the width of the
        // outline follows the tilted span used elsewhere for the figure.
        final Vec3 ey = fr0.ey.scale(c).add(fr0.ez.scale(sn));
        final Vec3 ez = fr0.ey.scale(-sn).add(fr0.ez.scale(c));
        // A non-positive curve is treated as 1, as in the blade trail.
        final float cv = sp.figure().curve <= 0 ? 1.0f : sp.figure().curve;
        // u converts 32-pixel texture units into world units for this body length.
        final float u = sp.bodyL() / 32.0f;
        final int cols = 28;
        for (int k = 0; k < cols; k++) {
            // Twenty-eight columns sample v at column centres; column 0 is v ≈ −0.964 and column
            // 27 v ≈ 0.964.
            final float v = (k + 0.5f) / cols * 2.0f - 1.0f;  // -1..1 across the figure's width
            final float q = (float) Math.sqrt(Math.max(0.0f, 1.0f - v * v));
            // xf is the rim column of the same curved profile used by the blade trail, and depth
            // how far its back edge lies behind the rim.
            final float xf = 29.0f - 20.0f * cv + 20.0f * cv * q;
            final float depth = (2.0f + 6.0f * q) * cv;
            for (int m = 0; m < 2; m++) {
                // Two particles per column at 20% and 80% of that depth behind the rim, then
                // shifted by the 16-pixel centre; 56 outline particles in all.
                final float x = xf - depth * (0.2f + 0.6f * m) - 16.0f;
                final float z = v * 14.0f;
                final Vec3 p = at.add(ex.scale(x * u)).add(ez.scale(z * u)).add(ey.scale((r.nextDouble() - 0.5) * 0.06));
                // Each drifts forward 0.04 to 0.08 per tick, spreads outward with its span
                // position and rises slightly.
                final Vec3 vel = ex.scale(0.04 + r.nextDouble() * 0.04)
                        .add(ez.scale(v * 0.012))
                        .add(ey.scale((r.nextDouble() - 0.5) * 0.01))
                        .add(0, 0.004, 0);
                // Every third particle by (k + m) is a twinkle; delays of 0 to 2 ticks stagger the
                // dissolve.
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
            // Four clouds spread ±12 texture units × u across the width, 0.2 behind the vanish
            // point along the travel axis.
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
        // floor decides whether the bolts start on the ground and whether the crack and ground
        // sparks are drawn.
        final boolean floor = onFloor(at);
        final Vec3 g = floor ? onGround(at, 0.02) : at;
        // A frame along world up makes side() offsets lie in the horizontal plane.
        final Frame fr = Frame.along(UP);
        // left mirrors the first two bolts; the third bolt takes the opposite side.
        final boolean left = r.nextBoolean();
        {
            // Bolt height grows with burst scale; s 1 gives 4.75.
            final float H = 3.0f + 1.75f * s;
            // Arguments after the size are the anchor (au, av), mirror flag, life and delay; the
            // three bolts share one anchor and start at delays 0, 1 and 4.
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
                    // Six sparks at radius 0.9 to 1.3 × s, 0.10 to 0.40 above the ground, delayed
                    // 3 to 10 ticks so they appear after the bolt.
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
            // Elevation e in [0, 1.3) radians with speed scaled by s gives an upward dome of
            // sparks; the count is 10 × tier n, rounded.
            final double a = r.nextDouble() * Math.PI * 2;
            final double e = r.nextDouble() * 1.3;
            final double v = (0.10 + r.nextDouble() * 0.12) * s;
            spawn("lightning_spark", at.add(0.0, 0.3, 0.0),
                    new Vec3(Math.cos(a) * Math.cos(e) * v, Math.sin(e) * v, Math.sin(a) * Math.cos(e) * v),
                    (0.22f + 0.06f * s) * vary(), 9 + r.nextInt(4), FlightParticle.Course.FIREBALL,
                    FlightParticle.Fade.LATE, r.nextInt(3));
        }
        // Still sparks flickering around and above the strike point.
        for (int m = 0; m < 5; m++) {
            // Five still sparks placed up to 1.2 s out and up to 1.4 s high, each flickering 4 to
            // 6 ticks after a 2 to 9 tick delay.
            spawn("lightning_spark", at.add(fr.side(r.nextDouble() * Math.PI * 2, (0.3 + r.nextDouble() * 0.9) * s))
                            .add(0.0, r.nextDouble() * 1.4 * s, 0.0),
                    Vec3.ZERO, (0.28f + 0.08f * s) * vary(), 4 + r.nextInt(3),
                    FlightParticle.Course.NONE, FlightParticle.Fade.NONE, 2 + r.nextInt(8));
        }
        // Twinkles drifting up, then clouds at the strike point.
        for (int m = 0; m < 4; m++) {
            // Four twinkles placed like the flickering sparks, drifting upward with delays of 2 to
            // 7 ticks.
            spawn(g(sp, "twinkle"), at.add(fr.side(r.nextDouble() * Math.PI * 2, (0.3 + r.nextDouble() * 0.8) * s))
                            .add(0.0, r.nextDouble() * 1.2 * s, 0.0),
                    new Vec3(0, 0.006, 0), 0.18f * vary(), 14, FlightParticle.Course.NONE,
                    FlightParticle.Fade.LATE, 2 + r.nextInt(6));
        }
        // Two clouds 0.4 s out and 0.2 above the strike point, fading early.
        for (int m = 0; m < 2; m++) {
            spawn(g(sp, "cloud"), at.add(fr.side(r.nextDouble() * Math.PI * 2, 0.4 * s)).add(0, 0.2, 0),
                    new Vec3(0, 0.004, 0), 0.5f * vary(), 14, FlightParticle.Course.CLOUD,
                    FlightParticle.Fade.EARLY, 1 + r.nextInt(3));
        }
    }

    /** Spawns an upright sprite at {@code foot}, anchored at ({@code au}, {@code av}) and optionally mirrored. */
    static FlightParticle upright(final String family, final Vec3 foot, final float size, final float au,
                                  final float av, final boolean mirror, final int life, final int delay) {
        // Upright mode with no velocity, course or fade.
        final FlightParticle fp = spawn(family, foot, Vec3.ZERO, size, life, FlightParticle.Course.NONE,
                FlightParticle.Fade.NONE, FlightParticle.Mode.UPRIGHT, null, 0, delay);
        if (fp != null) {
            // The anchor and mirror are set only when spawn succeeded; the returned particle may
            // be null.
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
        // Returns dir itself, not normalised, when there is nothing to clip against or dir is too
        // short to normalise.
        if (mc.level == null || mc.player == null || dir.lengthSqr() < 1e-6) {
            return dir;
        }
        final Vec3 d = dir.normalize();
        // Probes in order: travel direction, straight down, straight up; the first block hit wins.
        for (final Vec3 probe : new Vec3[]{d, new Vec3(0, -1, 0), new Vec3(0, 1, 0)}) {
            // Each probe segment runs from 0.6 behind the point to 0.9 past it, so a point
            // slightly inside a block can still reach that block's face.
            final BlockHitResult hit = mc.level.clip(new ClipContext(at.subtract(probe.scale(0.6)),
                    at.add(probe.scale(0.9)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                final Direction face = hit.getDirection();
                // The hit face's normal points out of the block; negating it gives the direction
                // into the surface. Example: a top-face hit yields (0,-1,0), which floorImpact
                // recognises.
                return new Vec3(-face.getStepX(), -face.getStepY(), -face.getStepZ());
            }
        }
        return d;
    }

    /** A kick of speed {@code v} mostly sideways to the frame's {@code ex}, with a small backward part. */
    static Vec3 sideways(final Frame fr, final RandomSource r, final double v) {
        // a spins the kick around ex and e tilts it by up to ±0.4 radians; the backward part is
        // (0.15 + 0.55 |sin e|) × v, so at e 0 it is 0.15 v.
        final double a = r.nextDouble() * Math.PI * 2;
        final double e = (r.nextDouble() - 0.5) * 0.8;
        return fr.ey.scale(Math.cos(a) * Math.cos(e) * v)
                .add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v))
                .add(fr.ex.scale(-(0.15 + 0.55 * Math.abs(Math.sin(e))) * v));
    }

    /** Wind trail: wisps and cloud puffs spread along the recorded flight path. */
    private static void windTrail(FlightSpec sp, List<Vec3> hist, Vec3 dir, Vec3 motion, boolean sat) {
        RandomSource r = rnd();
        Frame fr = Frame.along(dir);
        // span is the frame's ez rotated by tilt about ex, the axis along which the figure's width
        // lies, matching dissolve's tilted frame.
        Vec3 span = fr.ey.scale(-Math.sin(sp.tilt())).add(fr.ez.scale(Math.cos(sp.tilt())));
        // At least two emits outside a cast fan: trail() × tier n × 1.5, rounded.
        int n = sat ? 1 : Math.max(2, Math.round(sp.trail() * sp.tier().n * 1.5f));
        for (int m = 0; m < n; m++) {
            // weighted toward the start of the recorded path
            int i = Math.min(hist.size() - 2, (int) (Math.pow(r.nextDouble(), 1.6) * (hist.size() - 1)));
            Vec3 at = hist.get(i).lerp(hist.get(i + 1), r.nextDouble());
            // w is the position across the span in [-1, 1].
            double w = r.nextDouble() * 2 - 1;
            if (sp.figure().curve > 0) {
                double c = sp.figure().curve, p = Math.sqrt(Math.max(0, 1 - w * w));
                // curved figures bend the span back along the travel axis
                double x = 13 - 20 * c + 20 * c * p - (2 + 6 * p) * c * 0.5;
                at = at.add(span.scale(w * 14.0 * sp.bodyL() / 32.0)).add(fr.ex.scale(x * sp.bodyL() / 32.0));
            } else {
                // Straight figures spread up to half of rw() to either side.
                at = at.add(span.scale(w * sp.rw() * 0.5));
            }
            float mul = 0.7f + 0.3f * sp.tier().s;
            // Velocity keeps 24% of the motion and spreads along the span with the mote's side.
            Vec3 vel = motion.scale(0.24).add(span.scale(w * 0.012)).add(0, 0.001, 0);
            spawn("wind_wisp", at, vel, (0.32f + sp.L() * 0.08f) * mul * vary(),
                    14 + r.nextInt(7), FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
            // Every other emit adds a larger, slower cloud at the same point.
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
        // Scale has a floor of 0.35 and is cut to 65% for small landings.
        float s = Math.max(0.35f, sp.burstScale()) * (small ? 0.65f : 1f);
        // At least six puffs: 16 × tier n normally, 8 × tier n when small.
        int n = Math.max(6, Math.round((small ? 8 : 16) * sp.tier().n));
        for (int m = 0; m < n; m++) {
            // Angles are evenly spaced with up to half a slot of jitter, so puffs stay spread
            // around the whole ring.
            double a = Math.PI * 2 * (m + r.nextDouble() * 0.5) / n;
            Vec3 out = fr.side(a, 1);
            Vec3 p = at.add(out.scale((0.08 + r.nextDouble() * 0.12) * s));
            // Outward speed 0.07 to 0.14 × s, minus a small push back along the travel axis.
            Vec3 v = out.scale((0.07 + r.nextDouble() * 0.07) * s).subtract(fr.ex.scale(0.025 * s));
            // Every third puff is a cloud; delays cycle 0, 1, 2 with m.
            spawn(m % 3 == 0 ? "wind_cloud" : "wind_puff", p, v, (0.38f + r.nextFloat() * 0.26f) * s,
                    16 + r.nextInt(9), FlightParticle.Course.CLOUD, FlightParticle.Fade.EARLY, m % 3);
        }
        // one central cloud anchors the ring
        spawn("wind_cloud", at, fr.ex.scale(-0.015), 0.9f * s, 20, FlightParticle.Course.CLOUD,
                FlightParticle.Fade.EARLY, 0);
    }

    /** Plays a cast's landing effect. */
    public static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small) {
        // No ring frame life override and a ring scale of 1.
        landing(sp, at, dir, small, 0);
    }

    static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife) {
        landing(sp, at, dir, small, ringFrameLife, 1f);
    }

    /** @param ringScale multiplies the blast ring sizes only; invalid values fall back to 1. */
    static void landing(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife, float ringScale) {
        // NaN, infinite, zero or negative ring scales become 1.
        if (!Float.isFinite(ringScale) || ringScale <= 0) ringScale = 1f;
        // align with the struck surface and pull the origin slightly back off it
        dir = surface(at, dir);
        at = at.subtract(dir.scale(0.05));
        // The impact space is centred on the adjusted origin with sp.impactScale(), scaling every
        // landing particle's offset, size and motion, and is restored in finally.
        ImpactSpace previousImpactSpace = impactSpace;
        impactSpace = new ImpactSpace(at, sp.impactScale());
        try {
            landingEffects(sp, at, dir, small, ringFrameLife, ringScale);
        } finally {
            impactSpace = previousImpactSpace;
        }
    }

    private static void landingEffects(FlightSpec sp, Vec3 at, Vec3 dir, boolean small, int ringFrameLife, float ringScale) {
        // Every branch below, including the dedicated landings, uses this spec's size.
        SIZE = sp.size();
        // Wind uses its ring of puffs unless fxFire() is true.
        if (sp.school() == School.WIND && !sp.fxFire()) {
            windLanding(sp, at, dir, small);
            return;
        }
        // Full fire, holy and lightning landings use their dedicated bursts, each followed by an
        // Aftermath; small landings of these fall through to the generic path.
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
        // Small landings scale with 45% of the body length, full ones with burst scale.
        float s = small ? sp.bodyL() * 0.45f : sp.burstScale();
        // af stretches the lifetimes of spew, clouds and afterglow below.
        float af = sp.afterOf();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();

        // Holy specs always use holy_flare; others take the big flare variant on big tiers.
        spawn(sp.isHoly() ? "holy_flare" : art(g(sp, "flare"), tr), at, Vec3.ZERO, (small ? 1.0f : 0.9f) * s, 6);
        if (small) {
            // a fizzle sheds a few motes back against the travel direction
            for (int m = 0; m < 4; m++) {
                // e = (r − 0.3) × 1.2 spans −0.36 to 0.84 radians, tilting most motes toward ey;
                // the ex part is never positive, so every mote heads back against the travel axis.
                double a = r.nextDouble() * Math.PI * 2;
                double e = (r.nextDouble() - 0.3) * 1.2;
                double v = 0.05 + r.nextDouble() * 0.06;
                Vec3 vel = fr.ex.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * 0.6)
                        .add(fr.ey.scale(Math.sin(e) * v)).add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v));
                if (sp.isHoly()) {
                    spawn("holy_mote", at, vel, 0.3f + s * 0.2f, 12, FlightParticle.Course.NONE,
                            FlightParticle.Fade.LATE, 0);
                } else {
                    spawn(g(sp, "spew"), at, vel, 0.3f + s * 0.2f, 12);
                }
            }
            // Small landings end here, with no rings, rays, clouds, afterglow or Aftermath.
            return;
        }
        // surface hits crack the ground; air bursts get blast rings along the travel plane
        if (floorImpact(at, dir)) {
            groundCrack(sp, at, 2.6f * s, 44, 8, 0);
        } else {
            // Two rings facing the surface direction, the second smaller and 3 ticks later; only
            // these rings and the Aftermath ring use ringScale.
            oriented(art(g(sp, "ring"), tr), at, dir, 2.4f * s * ringScale, FlightParticle.Mode.FLAT, 16, 0);
            oriented(art(g(sp, "ring"), tr), at, dir, 1.6f * s * ringScale, FlightParticle.Mode.FLAT, 16, 3);
        }
        if (sp.school().art == School.Art.DARK) {
            // The main rift lies flat facing up on the floor and faces the surface direction in
            // the air.
            boolean floor = onFloor(at);
            spawn("dark_rift", floor ? onGround(at, 0.03) : at, Vec3.ZERO, 2.6f * s, 26,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT,
                    floor ? UP : dir, 26, 0);
            // smaller, later rifts scattered around the main one
            for (int m = 0; m < 2; m++) {
                // Two smaller rifts scattered 0.5 × s around the main one start 2 to 4 ticks
                // later.
                spawn("dark_rift", (floor ? onGround(at, 0.02) : at).add(
                                fr.side(r.nextDouble() * Math.PI * 2, 0.5 * s)), Vec3.ZERO, 1.3f * s * vary(),
                        20, FlightParticle.Course.NONE, FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT,
                        floor ? UP : dir, 20, 2 + r.nextInt(3));
            }
            // tendrils rooted at the impact, rising outward on the floor
            Vec3 root = floor ? onGround(at, 0.12) : at;
            // 4 + round(2 × tier n) tendrils. On the floor each points outward in a random compass
            // direction with a 0.12 to 0.47 upward part before normalising; in the air it points
            // out sideways and slightly back.
            for (int m = 0; m < 4 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                Vec3 d = floor
                        ? new Vec3(Math.cos(a), 0.12 + r.nextDouble() * 0.35, Math.sin(a)).normalize()
                        : fr.side(a, 1).add(fr.ex.scale(-0.35)).normalize();
                float len = (1.5f + r.nextFloat() * 0.9f) * s;
                // Each cross sprite is centred half its length along d, so its base touches the
                // root.
                oriented("dark_tendril", root.add(d.scale(len * 0.5)), d, len, FlightParticle.Mode.CROSS,
                        20 + r.nextInt(6), 2 + r.nextInt(5));
            }
            // Eyes float 0.5 to 1.5 × s out and 0.2 to 1.3 × s up, appearing after 4 to 13 ticks.
            for (int m = 0; m < 4 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = (0.5 + r.nextDouble() * 1.0) * s;
                spawn("dark_eye", at.add(fr.side(a, rr)).add(0, (0.2 + r.nextDouble() * 1.1) * s, 0),
                        new Vec3(0, 0.003, 0), (0.24f + 0.08f * s) * vary(), 30 + r.nextInt(12),
                        FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 4 + r.nextInt(10));
            }
            // Broad clouds rise slowly and drift outward along their angle.
            for (int m = 0; m < 3 + Math.round(2 * tr.n); m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.7 * s;
                spawn(g(sp, "cloud"), at.add(fr.side(a, rr)),
                        fr.side(a, 0.004).add(0, 0.008 + r.nextDouble() * 0.006, 0), (1.0f + 0.5f * s) * vary(),
                        30 + r.nextInt(10), FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, r.nextInt(6));
            }
            // round(6 × tier n) + 3 souls rise 0.020 to 0.035 per tick from within 0.5 × s.
            for (int m = 0; m < Math.round(6 * tr.n) + 3; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = r.nextDouble() * 0.5 * s;
                spawn("dark_soul", at.add(fr.side(a, rr)),
                        fr.side(a, 0.012).add(0, 0.02 + r.nextDouble() * 0.015, 0), (0.32f + 0.16f * s) * vary(),
                        30 + r.nextInt(10), FlightParticle.Course.NONE, FlightParticle.Fade.LATE, r.nextInt(4));
            }
        }
        if (sp.school().art == School.Art.BLOOD) {
            // Tier.HUGE is passed to art() so the _big flare is used whenever that tier counts as
            // big and the sprite exists.
            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at, Vec3.ZERO, 2.4f * s, 7,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 0);
            // round(18 × tier n) droplets whose ex part is never positive, so they spray back from
            // the surface; CHIP course, no fade.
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
            // round(12 × tier n) flames thrown the same way on the FIREBALL course, half of them a
            // tick late.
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
            // On the floor, a flat pool lasting 60 ticks and a ring, both facing up.
            if (onFloor(at)) {
                // a pool and ring laid flat on the floor
                spawn(g(sp, "afterglow"), onGround(at, 0.02), Vec3.ZERO, 3.2f * s, 60, FlightParticle.Course.NONE,
                        FlightParticle.Fade.LATE, FlightParticle.Mode.FLAT, UP, 60, 3);
                oriented(art(g(sp, "ring"), tr), onGround(at, 0.04), UP, 3.6f * s, FlightParticle.Mode.FLAT, 14, 2);
            }
        }
        if (sp.school().art == School.Art.GRAVITY) {
            // Gravity gets a big flare a tick late and two rings facing the surface direction at
            // delays 2 and 5.
            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at, Vec3.ZERO, 2.4f * s, 9,
                    FlightParticle.Course.NONE, FlightParticle.Fade.LATE, 1);
            oriented(art(g(sp, "ring"), tr), at, dir, 3.6f * s, FlightParticle.Mode.FLAT, 14, 2);
            oriented(art(g(sp, "ring"), tr), at, dir, 2.6f * s, FlightParticle.Mode.FLAT, 14, 5);
            // round(12 × tier n) twinkles thrown back from the surface on the FIREBALL course.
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
            // round(6 × tier n) + 3 butterflies rising out of the impact on the FLUTTER course.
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
            // e spans ±0.45π; the ex part −0.7 |sin e| − (0 to 0.2) is never positive, so each ray
            // leans back from the surface while a and e spread it around.
            double a = r.nextDouble() * Math.PI * 2;
            double e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
            Vec3 d = fr.ex.scale(-Math.abs(Math.sin(e)) * 0.7 - r.nextDouble() * 0.2)
                    .add(fr.ey.scale(Math.cos(e) * Math.sin(a)))
                    .add(fr.ez.scale(Math.cos(e) * Math.cos(a)));
            oriented(g(sp, "ray"), at, d, (0.9f + r.nextFloat() * 0.5f) * s, FlightParticle.Mode.CROSS, 8, r.nextInt(3));
        }
        // glint and holy casts skip the spew burst
        int burst = sp.school().art == School.Art.GLINT || sp.school() == School.HOLY ? 0 : Math.round(sp.burst() * tr.n * 1.5f);
        // Glint art and the HOLY school get no burst; other schools round(burst() × tier n × 1.5)
        // spews.
        for (int m = 0; m < burst; m++) {
            double v = (0.06 + r.nextDouble() * 0.09) * (0.6 + 0.4 * tr.s);
            // Spew life is round(14 × af).
            spawn(art(g(sp, "spew"), tr), at, sideways(fr, r, v),
                    (0.42f + sp.L() * 0.1f) * tr.s, Math.round(14 * af));
        }
        // shattering casts throw more, larger and longer-lived chips
        int chips = Math.round(sp.burst() * tr.n / 2f) + sp.shatter();
        // chips is round(burst() × tier n / 2) plus shatter(); a positive shatter raises speed
        // 1.6×, size 1.4× and life from 10 to 16.
        for (int m = 0; m < chips; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double v = (0.05 + r.nextDouble() * 0.06) * (sp.shatter() > 0 ? 1.6 : 1);
            spawn(g(sp, "chip"), at,
                    fr.ex.scale(-Math.abs(Math.cos(a)) * v * 0.5)
                            .add(0, 0.05 + r.nextDouble() * 0.05, Math.sin(a) * v),
                    (0.2f + sp.L() * 0.04f) * (sp.shatter() > 0 ? 1.4f : 1), sp.shatter() > 0 ? 16 : 10,
                    FlightParticle.Course.CHIP, FlightParticle.Fade.NONE, 0);
        }
        // A central twinkle at 0.7 × s, big variant on big tiers.
        spawn(art(g(sp, "twinkle"), tr), at, Vec3.ZERO, 0.7f * s, 16);

        // Cloud count is round((1 + 0.8 L()) × (0.5 + 0.5 × tier n)), at least 1; e.g. L 1 and n 1
        // give round(1.8) = 2.
        int clouds = Math.max(1, Math.round((1.0f + sp.L() * 0.8f) * (0.5f + 0.5f * tr.n)));
        // cs caps cloud size and drift at 1.3 so large landings do not flood the scene with smoke.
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
            // Placed 0.05 × s back along the surface direction, drifting up very slowly, living
            // round(20 × af) ticks.
            spawn(g(sp, "afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 2.2f * s,
                    Math.round(20 * af), FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, 0);
        } else {
            spawn(g(sp, "afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 2.2f * s,
                    Math.round(20 * af), FlightParticle.Course.NONE, FlightParticle.Fade.EARLY,
                    FlightParticle.Mode.BILLBOARD_CROSS, null, 0, 0);
        }

        // Each full generic landing ends with an Aftermath for lingering motes and a delayed ring.
        FlightFx.add(new Aftermath(sp, at, dir, ringScale));
    }

    /** Fire landing without a ring frame life override. */
    public static void fireLanding(FlightSpec sp, Vec3 at, Vec3 dir) {
        // Frame life 0 keeps the flare at normal size and the rings at default timing.
        fireLanding(sp, at, dir, 0);
    }

    /* ═════════════════════════ landing bloom ═════════════════════════ */

    /** Impact bloom of a fire flight; rings are drawn only when it does not hit the floor. */
    private static void fireLanding(FlightSpec sp, Vec3 at, Vec3 dir, int ringFrameLife) {
        SIZE = sp.size();
        FlightSpec.Tier tr = sp.tier();
        // s has a floor of 0.6 so tiny bodies still get a visible bloom.
        float s = Math.max(0.6f, sp.L());
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();

        // A ring frame life override doubles the flare.
        spawn(fire(sp, "fire_flare"), at, Vec3.ZERO, (ringFrameLife > 0 ? 2.2f : 1.1f) * s, 6);
        boolean floor = floorImpact(at, dir);
        if (!floor) {
            // Rings face the surface direction; the second is smaller and 3 ticks later, and both
            // receive ringFrameLife as their frame life.
            spawn(fire(sp, "fire_ring24"), at, Vec3.ZERO, 2.2f * s, 14,
                    Course.NONE, Fade.LATE, Mode.FLAT, dir, ringFrameLife, 0);
            spawn(fire(sp, "fire_ring24"), at, Vec3.ZERO, 1.5f * s, 14,
                    Course.NONE, Fade.LATE, Mode.FLAT, dir, ringFrameLife, 3);
        }

        // Spew thrown sideways from the impact point.
        for (int m = 0; m < 3 * Math.round(sp.burst() * tr.n * 1.5f); m++) {
            // Spew count is 3 × round(burst() × tier n × 1.5), thrown mostly sideways by
            // sideways().
            double v = (0.16 + r.nextDouble() * 0.14) * s;
            Vec3 vel = sideways(fr, r, v);
            spawn(fire(sp, "flight_fire_spew"), at, vel, (0.30f + sp.L() * 0.06f) * (0.7f + 0.3f * tr.s) * 1.3f * vary(),
                    16, Course.FIREBALL, Fade.LATE, 0);
        }
        // Rays bursting back against the flight direction.
        for (int i = 0; i < 3 * sp.rays(); i++) {
            // Three rays per rays(); the ex part −0.7 |sin e| − 0.2 always points at least 0.2
            // backward.
            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
            Vec3 d = fr.ex.scale(-Math.abs(Math.sin(e)) * 0.7 - 0.2)
                    .add(fr.ey.scale(Math.cos(e) * Math.sin(a)))
                    .add(fr.ez.scale(Math.cos(e) * Math.cos(a)));
            oriented(fire(sp, "fire_ray"), at, d, (1.0f + r.nextFloat() * 0.5f) * s,
                    Mode.CROSS, 8, r.nextInt(3));
        }
        // Rising smoke; smokeMul scales its amount and size.
        float sm = sp.smokeMul();
        // Count is 3 × round((3 + 2 × tier n) × smokeMul()); a smokeMul above 1 also enlarges each
        // puff by 35%.
        for (int m = 0; m < 3 * Math.round((3 + 2 * tr.n) * sm); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = (0.2 + r.nextDouble() * 0.6) * s;
            spawn(fire(sp, "fire_smoke"), at.add(fr.ex.scale(-0.2 * s)).add(fr.side(a, rr)),
                    new Vec3(0, 0.012 + r.nextDouble() * 0.008, 0), 0.98f * Math.min(s, 1.3f) * (sm > 1f ? 1.35f : 1f) * vary(),
                    15, Course.SMOKE, Fade.LATE, 2 + r.nextInt(3));
        }
        if (floor) {
            // On the floor a pillar is raised without its own mark, then one crack, lasting 70
            // ticks instead of 44 when pool() is positive.
            if (sp.pillar() > 0) pillar(onGround(at, 0), sp.pillar(), 1f, 1f, false);
            groundCrack(sp, at, 2.6f * s, sp.pool() > 0 ? 70 : 44, 8, 0);
        }
        // Embers use the spec's fire family; count is 3 × round(6 × tier n).
        embers(sp, at, 3 * Math.round(6 * tr.n), s);
        // Flames thrown sideways.
        for (int m = 0; m < 3 * Math.round(sp.burst() * tr.n * 2.1f); m++) {
            // Flame count is 3 × round(burst() × tier n × 2.1), up to 2 ticks late.
            double v = (0.14 + r.nextDouble() * 0.14) * s;
            spawn(fire(sp, "fire_flame"), at, sideways(fr, r, v), (0.30f + sp.L() * 0.05f) * vary(),
                    13, Course.FIREBALL, Fade.LATE, r.nextInt(3));
        }
        // Afterglow 0.05 × s back along the surface direction, fading early over 22 ticks.
        spawn(fire(sp, "fire_afterglow"), at.add(dir.scale(-0.05 * s)), new Vec3(0, 0.001, 0), 1.8f * s,
                22, Course.NONE, Fade.EARLY, 0);
    }

    /* ═════════════════════════ sustained at-hand glow ═════════════════════════ */

    /** Small glow around the hand; more and larger particles as {@code heat} rises. */
    public static void handGlow(FlightSpec sp, Vec3 at, Vec3 dir, int heat, boolean tip) {
        SIZE = sp.size();
        RandomSource r = rnd();
        Frame fr = Frame.along(dir);
        // Count, size and reach all grow with heat. Example: heat 2 with tip gives 3 + 6 = 9
        // particles of size 0.22 within 0.19 of the hand.
        int n = (tip ? 3 : 1) + heat * (tip ? 3 : 2);
        float size = 0.2f * (1f + 0.1f * (heat - 1));
        double reach = 0.09 + 0.05 * heat;
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * reach;
            Vec3 p = at.add(fr.side(a, rr)).add(fr.ex.scale((r.nextDouble() - 0.5) * 0.1));
            // Velocity swirls tangentially (angle a + π/2) and rises 0.012 to 0.030 per tick.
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
        // One fire call in three adds an ember in the plain fire family.
        if (sp.isFire() && r.nextInt(3) == 0) embers(at, 1, 0.5f);
        // Occasional flare at heat 2 and above.
        if (heat >= 2 && r.nextInt(7 - heat) == 0) {
            // Reached with chance 1 in (7 − heat): 1 in 5 at heat 2, 1 in 4 at heat 3; heat must
            // stay below 7 for that bound to be positive.
            spawn(sp.isFire() ? "fire_flare" : g(sp, "flare"), at, Vec3.ZERO, 0.5f * (1f + 0.1f * (heat - 1)), 5);
        }
    }

    /* ═════════════════════════ embers ═════════════════════════ */

    /** Embers drifting upward, in the plain fire family. */
    public static void embers(Vec3 at, int n, float s) {
        // Null spec means the plain fire_ember family.
        embers(null, at, n, s);
    }

    /** Embers in the spec's fire family, or the plain one when {@code sp} is null. */
    private static void embers(FlightSpec sp, Vec3 at, int n, float s) {
        RandomSource r = rnd();
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.5 * s;
            // Embers start within a disc of radius 0.5 × s and up to 0.3 × s high, rise 0.025 to
            // 0.055 per tick with slight drift, and start up to 5 ticks late.
            spawn(sp == null ? "fire_ember" : fire(sp, "fire_ember"), at.add(Math.cos(a) * rr, r.nextDouble() * 0.3 * s, Math.sin(a) * rr),
                    new Vec3((r.nextDouble() - 0.5) * 0.01, 0.025 + r.nextDouble() * 0.03,
                            (r.nextDouble() - 0.5) * 0.01),
                    0.28f * vary(), 18 + r.nextInt(10), Course.NONE, Fade.NONE, r.nextInt(6));
        }
    }

    /* ═════════════════════════ pillar ═════════════════════════ */

    /** {@link #pillar(Vec3, float, float, float)} at full fill and cadence. */
    public static void pillar(Vec3 groundAt, float height) {
        // Full fill and cadence.
        pillar(groundAt, height, 1f);
    }

    public static void pillar(Vec3 groundAt, float height, float fill) {
        // quick 1 keeps the base lifetimes.
        pillar(groundAt, height, fill, 1f);
    }

    /**
     * Fire pillar with a ground mark; {@code fill} scales the particle counts and {@code quick}
     * scales their lifetimes.
     */
    public static void pillar(Vec3 groundAt, float height, float fill, float quick) {
        // Public calls always draw the crack decal.
        pillar(groundAt, height, fill, quick, true);
    }

    /** {@code groundMark} adds the crack decal at the base. */
    private static void pillar(Vec3 groundAt, float height, float fill, float quick, boolean groundMark) {
        // Counts scale with fill (16 flames, 7 spews, 8 side spews, 8 embers at fill 1, and at
        // least one smoke) and lifetimes with quick.
        RandomSource r = rnd();
        // Rising column of flame and spew.
        for (int m = 0; m < Math.round(16 * fill); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.25;
            // Rise speed scales with height / 3.2, so height 3.2 gives 0.22 to 0.42 per tick and
            // height 1.6 half that.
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
            // Crack size is 70% of the pillar height.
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
        for (int m = 0; m < Math.max(1, Math.round(2 * fill)); m++) {
            // Smoke starts 80% up the column and is delayed round((8 to 11) × quick) ticks.
            spawn("fire_smoke", groundAt.add((r.nextDouble() - 0.5) * 0.4, height * 0.8, (r.nextDouble() - 0.5) * 0.4),
                    new Vec3(0, 0.02, 0), 0.9f * vary(), Math.round(16 * quick), Course.SMOKE, Fade.LATE,
                    Math.round((8 + r.nextInt(4)) * quick));
        }
    }

    /* ═════════════════════════ combat spew cone ═════════════════════════ */

    /** Hand burst in the default mode. */
    public static void handBurst(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        // Mode 0 takes the default routing in the full overload.
        handBurst(sp, at, dir, 0);
    }

    /** Flat fan of particles spread sideways around {@code dir}. */
    public static void fanSpew(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        RandomSource r = rnd();
        // side = dir × up, falling back to +x when dir is vertical; up is rebuilt from side and
        // dir so the pair is perpendicular to dir.
        Vec3 d0 = dir.normalize();
        Vec3 side = d0.cross(UP);
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(d0).normalize();
        float s = Math.max(0.6f, sp.L());
        boolean fire = sp.isFire();
        FlightSpec.Tier tr = sp.tier();
        // One call in three adds a flare 0.3 ahead.
        if (r.nextInt(3) == 0) {
            spawn(fire ? "fire_flare" : art(g(sp, "flare"), tr), at.add(d0.scale(0.3)), Vec3.ZERO, 0.7f * s, 5);
        }
        // With s at least 0.6, the fan has at least 18 particles.
        int n = Math.round(30 * s);
        for (int m = 0; m < n; m++) {
            // Azimuth ±0.35 radians and elevation ±0.08 radians are applied as tan offsets on the
            // unit axes before normalising, keeping the fan wide but thin.
            double az = (r.nextDouble() - 0.5) * 0.7;
            double el = (r.nextDouble() - 0.5) * 0.16;   // small elevation keeps the fan nearly flat
            Vec3 d = d0.add(side.scale(Math.tan(az))).add(up.scale(Math.tan(el))).normalize();
            // Speed 0.34 to 0.60 per tick along each direction, starting 0.2 to 0.7 out.
            double v = 0.34 + r.nextDouble() * 0.26;
            Vec3 p = at.add(d.scale(0.2 + r.nextDouble() * 0.5));
            float size = 0.2f + r.nextFloat() * 0.12f;
            // Fire alternates flames and spew; other schools alternate ray crosses aligned with d
            // and spew.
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
        // Four twinkles placed 1 to 3 along fan directions.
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
        // Order matters: mode 4 on the HOLY school and mode 6 for any school return first, then
        // any holy spec, then non-fire schools through schoolSpew (mode 5 sets its catchLike
        // flag); only fire reaches the cone below.
        if (mode == 4 && (sp.school() == School.HOLY)) { holyBurst(sp, at, dir, mode); return; }
        if (mode == 6) { fanSpew(sp, at, dir); return; }
        if (sp.isHoly()) { holyBurst(sp, at, dir, mode); return; }
        float s = sp.L();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();
        if (!sp.isFire()) { schoolSpew(sp, at, dir, mode == 5); return; }
        // The flare sits 0.3 ahead of the hand.
        spawn(fire(sp, "fire_flare"), at.add(fr.ex.scale(0.3)), Vec3.ZERO, 1.3f * s, 6);
        // Flame licks along the axis.
        for (int m = 0; m < 4; m++) {
            // Four flame licks within 0.22 off the axis, centred 0.5 out.
            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * 0.22;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            oriented(fire(sp, "fire_lick"), at.add(d.scale(0.5)), d, (0.8f + r.nextFloat() * 0.4f) * s,
                    Mode.CROSS, 7, r.nextInt(2));
        }
        // round(56 × L()) particles; e = r^0.8 × 0.28 spreads the cone up to 0.28 off axis,
        // alternating flames and larger spews.
        int n = Math.round(56 * s);
        for (int m = 0; m < n; m++) {
            double a = r.nextDouble() * Math.PI * 2, e = Math.pow(r.nextDouble(), 0.8) * 0.28;
            double v = (0.2 + r.nextDouble() * 0.15) * s;
            Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
            boolean flame = m % 2 == 0;
            spawn(flame ? "fire_flame" : "flight_fire_spew", at.add(fr.ex.scale(0.15 + r.nextDouble() * 0.35)), d.scale(v),
                    (flame ? 0.30f : 0.34f + r.nextFloat() * 0.16f) * s, 14, Course.FIREBALL, Fade.LATE, r.nextInt(4));
        }
        // Embers ahead of the hand.
        embers(at.add(fr.ex.scale(0.6)), Math.round(8 * s), s);
        // Smoke further out along the spew.
        for (int m = 0; m < 4; m++) {
            // Four smoke puffs 1 to 2 along the axis, drifting forward and up after a 4 to 6 tick
            // delay.
            spawn(fire(sp, "fire_smoke"), at.add(fr.ex.scale(1 + r.nextDouble() * 1.0))
                            .add(0, 0.1 + r.nextDouble() * 0.4, (r.nextDouble() - 0.5) * 0.5 * s),
                    fr.ex.scale(0.02).add(0, 0.016, 0), 0.7f * s * vary(), 14, Course.SMOKE, Fade.LATE, 4 + r.nextInt(3));
        }
    }

    /** Spew for non-fire schools, using the school's own particle families. */
    public static void schoolSpew(FlightSpec sp, Vec3 at, Vec3 dir) {
        SIZE = sp.size();
        // Plain spew without the catch flag.
        schoolSpew(sp, at, dir, false);
    }

    public static void schoolSpew(FlightSpec sp, Vec3 at, Vec3 dir, boolean catchLike) {
        SIZE = sp.size();
        float s = sp.L();
        Frame fr = Frame.along(dir);
        RandomSource r = rnd();
        FlightSpec.Tier tr = sp.tier();
        // Mirrors the fire cone with the school's families: a flare, four rays, round(56 × L())
        // cone particles, twinkles, two clouds, and extras for dark and rot.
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
                // Even particles are ray crosses aligned with their flight direction; odd ones are
                // spew, big variant on big tiers.
                spawn(g(sp, "ray"), p, d.scale(v), (0.6f + r.nextFloat() * 0.3f) * s, 14, Course.FIREBALL,
                        Fade.LATE, Mode.CROSS, d, 0, r.nextInt(4));
            } else {
                spawn(art(g(sp, "spew"), tr), p, d.scale(v), (0.34f + r.nextFloat() * 0.16f) * s, 14,
                        Course.FIREBALL, Fade.LATE, r.nextInt(4));
            }
        }
        // round(8 × L()) twinkles rising around a point 0.6 ahead.
        for (int m = 0; m < Math.round(8 * s); m++) {
            double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 0.5 * s;
            spawn(g(sp, "twinkle"), at.add(fr.ex.scale(0.6)).add(fr.side(a, rr)),
                    fr.ex.scale(0.02).add(0, 0.025 + r.nextDouble() * 0.03, 0),
                    0.28f * vary(), 18 + r.nextInt(10), Course.NONE, Fade.NONE, r.nextInt(6));
        }
        for (int m = 0; m < 2; m++) {
            // Two clouds 1.6 to 2.6 along the axis, delayed 6 to 8 ticks.
            spawn(g(sp, "cloud"), at.add(fr.ex.scale(1.6 + r.nextDouble()))
                            .add(0, 0.1 + r.nextDouble() * 0.4, (r.nextDouble() - 0.5) * 0.5 * s),
                    fr.ex.scale(0.03).add(0, 0.012, 0), 0.45f * s * vary(), 14, Course.SMOKE, Fade.LATE, 6 + r.nextInt(3));
        }
        // Dark adds three souls flying forward; rot adds four butterflies below.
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

  // ===================================================================================
  // HOLY / BUFF — light / leaves / golden glow
  // ===================================================================================
  /** Landing: flare, ring or ground crack, light rays, rising motes and, for huge casts, falling leaves. */
  public static void holyLanding(FlightSpec sp, Vec3 at, Vec3 dir) {
    SIZE = sp.size();
    FlightSpec.Tier tr = sp.tier();
    float s = sp.burstScale(), af = sp.afterOf();
    Frame f = Frame.along(dir);
    RandomSource r = rnd();

    // Core flare + expanding impact ring -> clear impact feedback.
    spawn("holy_flare", at, Vec3.ZERO, 1.4f * s, 8);
    if (floorImpact(at, dir)) {
      // Ground hit: a radial mark on the surface, not a flat ring in free
      // space hovering over the terrain.
      groundCrack(sp, at, 2.6f * s, 44, 8, 0);
    } else { // air / wall hit -> two-layer ring shockwave
      // Off the floor, two rings face the surface direction, the second smaller and 3 ticks later.
      oriented("holy_ring", at, dir, 2.6f * s, Mode.FLAT, 16, 0);
      oriented("holy_ring", at, dir, 1.7f * s, Mode.FLAT, 16, 3);
    }
    // Dense white spear rays through the impact center: sharper holy hit.
    for (int i = 0; i < Math.round(sp.rays() * tr.n); i++) {
      // Ray count is round(rays() × tier n); the ex part is never positive, so rays lean back from
      // the surface.
      double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .5) * Math.PI * .9;
      Vec3 d = f.ex.scale(-Math.abs(Math.sin(e)) * .7 - r.nextDouble() * .2).add(f.ey.scale(Math.cos(e) * Math.sin(a))).add(f.ez.scale(Math.cos(e) * Math.cos(a)));
      oriented("holy_ray", at, d, (1f + r.nextFloat() * .6f) * s, Mode.CROSS, 8, r.nextInt(3));
    }
    // Light motes mostly erupt upward. A smaller outward component keeps the
    // burst from looking flat.
    for (int i = 0; i < Math.round(sp.burst() * tr.n); i++) {
      // u = (r − 0.2) × 1.2 spans −0.24 to 0.96 radians and the ey part gets an extra 0.01, so
      // most motes head along ey; count is round(burst() × tier n) and life round(16 × af).
      double a = r.nextDouble() * Math.PI * 2, u = (r.nextDouble() - .2) * 1.2;
      double v = (.07 + r.nextDouble() * .09) * (.6 + .4 * tr.s);
      spawn("holy_mote", at, f.ex.scale(-Math.abs(Math.cos(a) * Math.cos(u)) * v * .5).add(f.ey.scale(Math.sin(u) * v + .01)).add(f.ez.scale(Math.sin(a) * Math.cos(u) * v)), (.3f + sp.L() * .08f) * tr.s * vary(), Math.round(16 * af), Course.GEYSER, Fade.LATE, 0);
    }
    // Sparkles sit just above the rim (light, not embers).
    for (int i = 0; i < Math.round(4 * tr.n); i++) {
      // round(4 × tier n) twinkles 0.3 to 0.9 × s around the impact.
      double a = r.nextDouble() * Math.PI * 2, rr = (.3 + r.nextDouble() * .6) * s;
      spawn("holy_twinkle", at.add(f.side(a, rr)), new Vec3(0, .006, 0), .4f * tr.s, 16);
    }
    // Fine ground dust: a soft dome of particles drifting up, not a stretched
    // smoke curtain.
    for (int i = 0; i < Math.round(14 * tr.n); i++) {
      // round(14 × tier n) dust motes up to 1.1 × s out and 0.3 × s back, drifting up over 28 to
      // 41 ticks with delays up to 7.
      double a = r.nextDouble() * Math.PI * 2, rr = (.2 + r.nextDouble() * .9) * s;
      spawn("holy_dust", at.add(f.side(a, rr)).add(f.ex.scale(-r.nextDouble() * .3 * s)), f.side(a, .003).add(0, .008 + r.nextDouble() * .008, 0), (.2f + .08f * s) * vary(), 28 + r.nextInt(14), Course.NONE, Fade.LATE, r.nextInt(8));
    }
    // Stronger follow-up pulse: white-gold light, not fire.
    spawn("holy_flare", at, Vec3.ZERO, 2f * s, 8, Course.NONE, Fade.LATE, 3);
    // Leaves drifting down over the impact, reserved for huge-tier casts.
    int leaves = tr == FlightSpec.Tier.HUGE ? 6 : 0;
    // leaves is 6 only on the HUGE tier and is scaled by tier n, so all other tiers draw none.
    for (int i = 0; i < Math.round(leaves * tr.n); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = (.2 + r.nextDouble() * .7) * s;
      spawn("holy_leaf10", at.add(0, .3 * s, 0).add(f.side(a, rr)), new Vec3((r.nextDouble() - .5) * .02, -.012 - r.nextDouble() * .01, (r.nextDouble() - .5) * .02), .13f * vary(), 30, Course.LEAF, Fade.LATE, r.nextInt(4));
    }
    // A soft glow just behind the impact point, drifting slowly up.
    spawn("holy_glow", at.add(dir.scale(-.05 * s)), new Vec3(0, .002, 0), 2f * s, Math.round(18 * af), Course.NONE, Fade.EARLY, 0);
  }

  /**
   * Holy launch: a flat light sigil and a flare at the hands, rising dust and
   * a few motes sent along the cast direction.
   */
  public static void holyLaunch(FlightSpec sp, Vec3 at, Vec3 dir) {
    SIZE = sp.size();
    float s = sp.burstScale();
    Frame f = Frame.along(dir);
    RandomSource r = rnd();
    // Casting light: faint, short, hugging the hands.
    oriented("holy_cast", at, dir, 2f * s, Mode.FLAT, 16, 0);
    spawn("holy_flare", at, Vec3.ZERO, 1f * s, 8);
    // Rising dust sparkle.
    for (int i = 0; i < 6; i++) {
      // Six dust motes within 0.1 to 0.4 of the hands, drifting forward and up.
      spawn("holy_dust", at.add(f.side(r.nextDouble() * Math.PI * 2, .1 + r.nextDouble() * .3)), f.ex.scale(.01).add(0, .008, 0), .2f * vary(), 20, Course.NONE, Fade.LATE, r.nextInt(3));
    }
    for (int i = 0; i < 4; i++) {
      // Four motes sent forward at 0.05 to 0.10 with a small sideways spread.
      double a = r.nextDouble() * Math.PI * 2, rr = .02 + r.nextDouble() * .03;
      spawn("holy_mote", at, f.ex.scale(.05 + r.nextDouble() * .05).add(f.side(a, rr)), .26f + sp.L() * .05f, 14, Course.NONE, Fade.LATE, 0);
    }
  }

  /**
   * Holy flourish at {@code at}, chosen by {@code mode}:
   * <ul>
   * <li>4 — heal: a light pulse on the ground plus a ring of rising motes.</li>
   * <li>2 — three widening rings of light with rays on the ground, motes
   * and dust rising.</li>
   * <li>3 — barrier: a light sigil facing forward, a cone of motes and a few
   * leaves bursting from the front.</li>
   * <li>anything else — ground sigil and ring, light rays, a geyser of motes,
   * falling leaves and a glow.</li>
   * </ul>
   */
  public static void holyBurst(FlightSpec sp, Vec3 at, Vec3 dir, int mode) {
    SIZE = sp.size();
    float s = sp.L();
    Frame fr = Frame.along(dir);
    RandomSource r = rnd();
    // g is 0.03 above the floor under at, or above at itself when no floor is found; all ground
    // pieces use it.
    Vec3 g = onGround(at, 0.03);
    if (mode == 4) {
      // Shared heal pulse plus a ring of rising motes.
      HealCastVisual.pulse(g);
      // Mode 4 places 32 motes at evenly spaced angles, 0.4 to 1.75 out and up to 0.92 high, every
      // third one a smaller dust mote, and returns before the flare.
      for (int i = 0; i < 32; i++) {
        double a = i * Math.PI * 2 / 32, rr = .4 + r.nextDouble() * 1.35;
        Vec3 p = g.add(Math.cos(a) * rr, .12 + r.nextDouble() * .8, Math.sin(a) * rr);
        spawn(i % 3 == 0 ? "holy_dust" : "holy_mote", p, new Vec3(Math.cos(a) * .008, .035 + r.nextDouble() * .025, Math.sin(a) * .008), i % 3 == 0 ? .09f : .14f, 24 + r.nextInt(9), Course.NONE, Fade.LATE, 0);
      }
      return;
    }
    // Every other mode starts with a flare 0.4 above the point.
    spawn("holy_flare", at.add(0, .4, 0), Vec3.ZERO, 1.6f * s, 8);
    if (mode == 2) {
      for (int k = 0; k < 3; k++) { // widening rings with rays around each
        // Ring k is (2 + 1.6k) × s wide with delay 3k; its six rays sit at radius (1 + 0.8k) × s,
        // rotated k radians per ring, sharing the ring's delay.
        oriented("holy_ring", g, UP, (2f + k * 1.6f) * s, Mode.FLAT, 18, k * 3);
        for (int i = 0; i < 6; i++) {
          double a = i * Math.PI / 3 + k;
          oriented("holy_ray", g.add(Math.cos(a) * (1 + k * .8) * s, .5, Math.sin(a) * (1 + k * .8) * s), UP, 1.4f * s, Mode.CROSS, 8, k * 3);
        }
      }
      // round(30 × s) motes and dust rise from up to 3.6 × s out on the GEYSER course.
      for (int i = 0; i < Math.round(30 * s); i++) { // motes and dust rising from the ground
        double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * 3.6 * s;
        spawn(i % 2 == 0 ? "holy_mote" : "holy_dust", g.add(Math.cos(a) * rr, .1, Math.sin(a) * rr), new Vec3(0, .03 + r.nextDouble() * .03, 0), .3f * vary(), 16, Course.GEYSER, Fade.LATE, r.nextInt(8));
      }
      return;
    }
    if (mode == 3) { // a shield of light bursting from the front
      oriented("holy_cast", at.add(fr.ex.scale(.3)), dir, 2.4f * s, Mode.FLAT, 16, 0);
      for (int i = 0; i < Math.round(40 * s); i++) {
        // e = r^0.7 × 0.6 gives a cone up to 0.6 off the cast direction, weighted toward its edge.
        double a = r.nextDouble() * Math.PI * 2, e = Math.pow(r.nextDouble(), .7) * .6, v = (.18 + r.nextDouble() * .14) * s;
        Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
        spawn(i % 3 == 0 ? "holy_twinkle" : "holy_mote", at.add(fr.ex.scale(.2)), d.scale(v), .3f * s * vary(), 14, Course.FIREBALL, Fade.LATE, r.nextInt(3));
      }
      // round(3 × s) leaves thrown forward within 0.5 of the axis.
      for (int i = 0; i < Math.round(3 * s); i++) { // a few leaves thrown forward
        double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * .5, v = .12 + r.nextDouble() * .1;
        Vec3 d = fr.ex.add(fr.side(a, e)).normalize();
        spawn("holy_leaf10", at.add(fr.ex.scale(.3)), d.scale(v), .13f * vary(), 26, Course.LEAF, Fade.LATE, 0);
      }
      return;
    }
    // Default: ground sigil and ring, rays, a geyser of motes, falling leaves and a glow.
    oriented("holy_cast", g, UP, 3.4f * s, Mode.FLAT, 18, 0);
    // A wide ring 5 × s across follows the sigil 3 ticks later.
    oriented("holy_ring", g, UP, 5f * s, Mode.FLAT, 20, 3);
    for (int i = 0; i < 8; i++) {
      double a = i * Math.PI / 4;
      // Eight rays at 45-degree steps, 1.2 × s out and 0.9 up, with delays i / 3: 0, 0, 0, 1, 1,
      // 1, 2, 2.
      oriented("holy_ray", g.add(Math.cos(a) * 1.2 * s, .9, Math.sin(a) * 1.2 * s), UP, 2.4f * s, Mode.CROSS, 9, i / 3);
    }
    for (int i = 0; i < Math.round(36 * s); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .6, v = .12 + r.nextDouble() * .1;
      // round(36 × s) motes shoot up 1.4 × their speed while spreading outward at 0.35 × speed.
      spawn(i % 4 == 0 ? "holy_twinkle" : "holy_mote", g.add(Math.cos(a) * rr, .1, Math.sin(a) * rr), new Vec3(Math.cos(a) * v * .35, v * 1.4, Math.sin(a) * v * .35), .32f * s * vary(), 18, Course.GEYSER, Fade.LATE, r.nextInt(3));
    }
    for (int i = 0; i < Math.round(8 * s); i++) {
      double a = r.nextDouble() * Math.PI * 2, rr = .5 + r.nextDouble() * 1.6;
      // round(8 × s) leaves start 1.8 to 2.8 above the ground and fall 0.01 per tick after 4 to 11
      // ticks.
      spawn("holy_leaf10", g.add(Math.cos(a) * rr, 1.8 + r.nextDouble(), Math.sin(a) * rr), new Vec3((r.nextDouble() - .5) * .02, -.01, (r.nextDouble() - .5) * .02), .13f * vary(), 34, Course.LEAF, Fade.LATE, 4 + r.nextInt(8));
    }
    spawn("holy_glow", g.add(0, 1, 0), new Vec3(0, .004, 0), 3f * s, 20, Course.NONE, Fade.EARLY, 0);
  }

  // ===================================================================================
  // BEAM — source→endpoint
  // ===================================================================================
  public static final class Beam implements Script {
    public final FlightSpec sp;
    public final float width;
    /**
     * Current beam ends; aim() moves them and alignRings reads them.
     */
    public Vec3 from, to;
    /**
     * t counts ticks; ended is the tick end() was first called, −1 while sustaining.
     */
    public int t, ended = -1;
    /**
     * A tracked ring: its particle, spawn tick, start offset along the beam, travel per tick, and
     * whether it stays pinned to the far end.
     */
    private record Ring(FlightParticle particle, int birth, double offset, double speed, boolean endpoint) {}
    private final List<Ring> rings = new ArrayList<>();
    /** Ground crack at the impact point; replaced when it dies or the target point moves. */
    private FlightParticle endpointCrack;
    /**
     * Where the current crack was made; a target move of more than 0.5 blocks (0.25 squared)
     * causes a replacement.
     */
    private Vec3 endpointCrackAt;
    private void trackRing(FlightParticle particle, double offset, double speed, boolean endpoint) {
      // Null particles are skipped; birth records the current t.
      if (particle != null) rings.add(new Ring(particle, t, offset, speed, endpoint));
    }
    /** Keeps every ring on the moving beam; drops dead rings and rings past the grown length. */
    private void alignRings() {
      // The axis is recomputed from the current ends on every call, so tracked rings follow the
      // beam whenever it is re-aimed.
      Vec3 axis = to.subtract(from); double length = axis.length(); Vec3 dir = axis.normalize();
      Iterator<Ring> it = rings.iterator();
      while (it.hasNext()) {
        Ring ring = it.next();
        // Endpoint rings sit at the full length; others at offset + age × speed. Example: a front
        // ring (offset 0, speed 0.9) born at t 5 is 2.7 along at t 8.
        double distance = ring.endpoint ? length : ring.offset + (t - ring.birth) * ring.speed;
        // A ring is removed, particle and list entry both, once its particle died, the beam is
        // shorter than 0.05, or it has passed the grown length length × grow(0).
        if (!ring.particle.isAlive() || length < .05 || distance > length * grow(0f)) {
          ring.particle.remove(); it.remove(); continue;
        }
        // alignOnBeam gets the beam start and direction, a trailing distance one tick's travel
        // back (never before the ring's offset), and the current distance.
        ring.particle.alignOnBeam(from, dir, Math.max(ring.offset, distance - ring.speed), distance);
      }
    }
    public Beam(FlightSpec sp, Vec3 from, Vec3 to, float width) {
      this.sp = sp;
      this.from = from;
      this.to = to;
      this.width = width;
    }
    /** Moves the beam ends and re-aligns its rings. */
    public void aim(Vec3 from, Vec3 to) {
      this.from = from;
      this.to = to;
      alignRings();
    }
    public void end() {
      // Only the first call records a tick, so repeated calls do not restart the fade.
      if (ended < 0) ended = t;
    }
    public float grow(float pt) {
      // Grows linearly: (t + pt + 1) / 4, so t 0 gives 0.25 and the beam is full from t 3.
      return Math.min(1f, (t + pt + 1f) / 4f);
    }
    public float alpha(float pt) {
      // 1 before end(), then fades to 0 over 6 ticks. Example: ended 10, t 13, pt 0 gives 0.5.
      return ended < 0 ? 1f : Math.max(0f, 1f - (t - ended + pt) / 6f);
    }

    @Override
    public boolean tick() {
      SIZE = sp.size();
      // The spec's impact scale sizes the source and impact pieces of the beam.
      float queuedScale = sp.impactScale();
      RandomSource r = rnd();
      Vec3 ab = to.subtract(from);
      double fullLen = ab.length();
      // A zero-length beam uses +x, keeping the frame defined.
      Vec3 dir = fullLen < 1e-6 ? new Vec3(1, 0, 0) : ab.normalize();
      Frame fr = Frame.along(dir);
      if (t == 0) {
        // Tick 0 plays the launch flash inside an impact space centred on the source, restored in
        // finally, then marks the far end with a flare.
        ImpactSpace old = impactSpace; impactSpace = new ImpactSpace(from, queuedScale);
        try { launchFlash(sp, from, dir); } finally { impactSpace = old; }
        // impact hint at the far end of the beam
        spawn(art(g(sp, "flare"), sp.tier()), to, Vec3.ZERO, 1.6f * queuedScale, 8);
      }
      // Six ticks after end(): all tracked rings are removed, then a fire landing plays at the far
      // end against the surface found there, and returning false ends the script.
      if (ended >= 0 && t - ended >= 6) {
        for (Ring ring : rings) ring.particle.remove();
        rings.clear();
        Vec3 backSurface = surface(to, dir);
        // On a floor hit the parked crack is removed before the landing effect takes over.
        if (floorImpact(to, backSurface) && endpointCrack != null) endpointCrack.remove();
        fireLanding(sp.withFx(true), to, backSurface);
        return false;
      }
      // L is the beam length grown so far; side sparks below are spread along it.
      float g = grow(0f);
      double L = fullLen * g;
      if (ended < 0) { // ----------------- sustain phase -----------------
        // Thin pulsing ring at the source, renewed every tick with a 3-tick life.
        trackRing(oriented(g(sp, "ring"), from.add(dir.scale(.05)), dir, (float) (width * 2.6 * (1 + .18 * Math.sin(t * .7))), Mode.FLAT, 3, 0), .05, 0, false);
        // Every fifth tick a front ring travels along the beam.
        if (t % 5 == 0) {
          // Every fifth tick a front ring spawns at the source and travels 0.9 per tick through
          // alignRings until it passes the grown length.
          FlightParticle front = oriented(g(sp, "ring"), from, dir, 1.4f * queuedScale, Mode.FLAT, 8, 0);
          trackRing(front, 0, .9, false);
        }
        // Two side sparks per tick along the grown beam.
        for (int k = 0; k < 2; k++) {
          // Two sparks per tick at random points along the grown beam, offset 0.6 × width sideways
          // and drifting outward.
          double a = r.nextDouble() * Math.PI * 2; Vec3 at = from.add(dir.scale(r.nextDouble() * L));
          spawn(g(sp, "trail"), at.add(fr.side(a, width * .6)), fr.side(a, .012 * queuedScale), .5f * queuedScale, 18 + r.nextInt(10));
        }
        // The impact effects start as soon as the beam has fully grown.
        if (g >= 1f) {
          // Impact effects run in an impact space centred on the far end, restored in finally;
          // live is sp.withFx(true), used for the fire-art lookups below.
          ImpactSpace oldImpact = impactSpace; impactSpace = new ImpactSpace(to, queuedScale);
          try {
            FlightSpec live = sp.withFx(true);
            // Fire spew at the impact point.
            for (int k = 0; k < 3; k++) {
              // Three spews per tick thrown back from the target; the direction part along dir is
              // never positive.
              double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .2) * 1.3, v = .14 + r.nextDouble() * .12;
              Vec3 dv = dir.scale(-Math.abs(Math.cos(a) * Math.cos(e)) * v * .7).add(fr.ey.scale(Math.sin(e) * v)).add(fr.ez.scale(Math.sin(a) * Math.cos(e) * v));
              spawn(fire(live, "flight_fire_spew"), to.add(fr.side(r.nextDouble() * Math.PI * 2, r.nextDouble() * .2)), dv, .65f * vary(), 16, Course.FIREBALL, Fade.LATE, 0);
            }
            // A persistent ground crack on floor hits, otherwise a ring at the endpoint.
            if (t % 5 == 0) {
              // Every fifth tick: on a floor hit a crack is made only if there is none, the old
              // one died, or the target moved more than 0.5; off the floor a ring is tracked as an
              // endpoint so it stays at the far end.
              Vec3 s = surface(to, dir);
              if (floorImpact(to, s)) {
                if (endpointCrack == null || !endpointCrack.isAlive() || endpointCrackAt.distanceToSqr(to) > 0.25) {
                  if (endpointCrack != null) endpointCrack.remove();
                  endpointCrack = groundCrack(live, to, 2.6f * Math.max(.6f, sp.burstScale()), 44, 8, 0);
                  endpointCrackAt = to;
                }
              } else {
                FlightParticle ring = oriented(fire(live, "fire_ring24"), to, dir, 2.4f + r.nextFloat() * .8f, Mode.FLAT, 14, 0);
                trackRing(ring, 0, 0, true);
              }
            }
            // Smoke every fourth tick, rays every third, chips every fourth and an afterglow every
            // tenth, all around the target.
            if (t % 4 == 1) { double a = r.nextDouble() * Math.PI * 2, rr = .3 + r.nextDouble() * .9; spawn(fire(live, "fire_smoke"), to.add(dir.scale(-.3 - r.nextDouble() * .4)).add(fr.side(a, rr)), dir.scale(-.01).add(0, .012, 0), 1.05f * vary(), 17, Course.SMOKE, Fade.LATE, 0); }
            if (t % 3 == 0) { double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - .5) * Math.PI * .9; Vec3 d = dir.scale(-Math.abs(Math.sin(e)) * .7 - .2).add(fr.ey.scale(Math.cos(e) * Math.sin(a))).add(fr.ez.scale(Math.cos(e) * Math.cos(a))); oriented(g(sp, "ray"), to, d, 1.2f + r.nextFloat() * .6f, Mode.CROSS, 8, 0); }
            if (t % 4 == 0) { double a = r.nextDouble() * Math.PI * 2, v = .06 + r.nextDouble() * .06; spawn(g(sp, "chip"), to, dir.scale(-Math.abs(Math.cos(a)) * v * .5).add(0, .05 + r.nextDouble() * .05, 0).add(fr.ez.scale(Math.sin(a) * v)), .3f, 12, Course.CHIP, Fade.NONE, 0); }
            if (t % 10 == 2) spawn(g(sp, "afterglow"), to.add(dir.scale(-.1)), Vec3.ZERO, 3.2f, 16, Course.NONE, Fade.EARLY, 0);
          } finally { impactSpace = oldImpact; }
        }
      }
      // Align and trim the rings after this tick's emissions.
      alignRings();
      // Rings are realigned before t advances, so this tick's new rings are placed at once.
      t++;
      return true;
    }
  }

    /** Lingering effects after an impact: fire, holy, or the spec's own families. */
    static final class Aftermath implements Script {
        final FlightSpec sp; final Vec3 at; final Vec3 dir; final Frame fr;
        int since; final float ringScale;
        Aftermath(FlightSpec sp, Vec3 at, Vec3 dir) { this(sp, at, dir, 1f); }
        Aftermath(FlightSpec sp, Vec3 at, Vec3 dir, float ringScale) {
            this.ringScale = ringScale;
            this.sp = sp; this.at = at; this.dir = dir; fr = Frame.along(dir);
        }
        /**
         * Each tick runs in an impact space at the impact point with the spec's impact scale,
         * restored in finally.
         */
        @Override public boolean tick() {
            ImpactSpace previous = impactSpace;
            impactSpace = new ImpactSpace(at, sp.impactScale());
            try { return tickEffects(); }
            finally { impactSpace = previous; }
        }
        private boolean tickEffects() {
            SIZE = sp.size();
            // since counts from 1 on the first tick.
            since++;
            float af = sp.afterOf(); FlightSpec.Tier tr = sp.tier();
            float s = sp.burstScale();
            RandomSource r = Flight.rnd();
            if (sp.isFire()) {
                boolean alive = false;
                // Fire lingers for 12 × afterOf() ticks with embers every other tick.
                if (since < 12f * af) {
                    alive = true;
                    if (since % 2 == 0) embers(sp, at, 3, s);
                }
                if (sp.afterburn() > 0 && since < sp.afterburn()
                        && onFloor(at)) { alive = true;
                    // afterburn() extends life while the impact is on the floor: three flames per
                    // tick within 0.4 × pool() (or 0.4 × s when pool() is 0), embers every other
                    // tick, and a markless pillar when since mod 6 is 3.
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
                // False once neither phase runs, which ends the script.
                return alive;
            }
            if (sp.isHoly()) {
                boolean alive = false;
                // Holy lingers 12 × afterOf() ticks with twinkles every third tick and dust every
                // other.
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
                // At tick 6 a late ring appears only for non-floor hits, sized by ringScale.
                if (since == 6 && !floorImpact(at, dir)) {
                    oriented("holy_ring", at, dir, 1.4f * s * ringScale,
                            Mode.FLAT, 16, 0); }
                }
                return alive; }
            boolean alive = false;
            // Other schools linger 12 × afterOf() ticks with trail motes every other tick, a
            // twinkle when since mod 7 is 3, and the same tick-6 ring off the floor.
            if (since < 12f * af) {
                alive = true;
                if (since % 2 == 0) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = (0.1 + r.nextDouble() * 0.45) * s;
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

        /**
         * Bound particles follow the new line on the next tick.
         */
        public void aim(Vec3 from, Vec3 to) {
            this.from = from; this.to = to; this.fed = true;
        }

        @Override public boolean tick() {
            SIZE = sp.size();
            RandomSource r = Flight.rnd();
            // The frame is rebuilt each tick from the current ends, so particles spread around the
            // present aim.
            Vec3 aim = to.subtract(from).normalize();
            Frame fr = Frame.along(aim);
            boolean fire = sp.isFire();
            boolean frost = sp.school().art == School.Art.FROST;

            // Tick 0 marks the source with a cast sigil (fire only) and a flare.
            if (t == 0) {
                if (fire) oriented(fire(sp, "fire_cast"), from, aim, 1.6f * Math.max(0.8f, sp.L()), Mode.FLAT, 16, 0);
                spawn(fire ? "fire_flare" : art(g(sp, "flare"), sp.tier()), from, Vec3.ZERO, 1f * sp.L(), 6);
            }
            // Checked after the tick-0 marks, so a jet with len 0 still flashes once before
            // ending.
            if (t >= len) return false;
            double reach = to.subtract(from).length();

            // bound entries: {particle, distance, angle, spread, speed, ray};
            // each is moved along the current line, dropped once dead or past the target
            Iterator<Object[]> it = bound.iterator();
            while (it.hasNext()) {
                Object[] bd = it.next();
                FlightParticle p = (FlightParticle) bd[0];
                // Each bound particle advances its own speed per tick; it is dropped when dead or
                // more than 0.5 past the target.
                double dist = (double) bd[1] + (double) bd[4];
                if (!p.isAlive() || dist > reach + 0.5) { it.remove(); continue; }
                bd[1] = dist;
                double a = (double) bd[2]; double e = (double) bd[3];
                // Placed dist × cos e along the aim and dist × sin e sideways at its angle, i.e.
                // on a cone of half-angle e around the current line.
                Vec3 at = from.add(aim.scale(dist * Math.cos(e)))
                        .add(fr.side(a, dist * Math.sin(e)));
                p.bind(at);
                // Ray crosses are also turned to face their cone direction.
                if ((boolean) bd[5]) p.reaim(aim.add(fr.side(a, e)).normalize());
            }

            for (int m = 0; m < density; m++) {
                double a = r.nextDouble() * Math.PI * 2;
                // Spread e is uniform up to cone; speed varies ±15% around speed; particles start
                // 0.3 to 0.9 along the line.
                double e = r.nextDouble() * cone;
                Vec3 d = aim.add(fr.side(a, e)).normalize();
                double v = speed * (0.85 + r.nextDouble() * 0.3);
                double start = 0.3 + r.nextDouble() * 0.6;
                boolean flame = r.nextDouble() < 0.45;
                boolean ray = false;
                FlightParticle p;
                // For non-fire schools, the 45% flame picks become ray crosses, except that frost
                // turns a quarter of them into flakes.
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
                // Stored as {particle, start, angle, spread, speed, ray}; only particles that
                // actually spawned are bound.
                if (p != null) bound.add(new Object[]{p, start, a, e, v, ray});
            }
            // sparkles along the line
            if (t % 2 == 0) {
                if (fire) embers(from.add(aim.scale(2 + r.nextDouble() * 6)), 1, 0.6f);
                else spawn(g(sp, "twinkle"),
                        from.add(aim.scale(2 + r.nextDouble() * 6)).add(fr.side(
                        r.nextDouble() * Math.PI * 2, r.nextDouble() * 0.5)),
                        new Vec3(0, 0.01, 0), 0.34f * vary(), 12);
            }
            // smoke or cloud rising at the end of the line
            boolean floor = onFloor(to);
            // Fire sends four smoke puffs from 0.2 to 1.3 back from the target; other schools two
            // clouds 0.1 to 0.5 past it.
            for (int m = 0; m < (fire ? 4 : 2); m++) {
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
                    // At t == scorch on a floor, crack and lava decals whose lives cover the rest
                    // of the jet plus 20 and 40 ticks.
                    Vec3 g = onGround(to, 0.02);
                    spawn(fire(sp, "fire_crack"), g, Vec3.ZERO, 2.2f * sp.L(), len - t + 20, Course.NONE, Fade.EARLY, Mode.FLAT, UP, 8, 0);
                    spawn(fire(sp, "fire_lava"), onGround(to, 0.015), Vec3.ZERO, 1.8f * sp.L(), len - t + 40, Course.NONE, Fade.LATE, Mode.FLAT, UP, len - t + 40, 2);
                }
                // After scorch, a pillar every 7 ticks, 0.6 back from the target with sideways
                // jitter.
                if (floor && t > scorch && (t - scorch) % 7 == 0) {
                    pillar(onGround(to.add(aim.scale(-0.6))
                            .add(fr.ez.scale((r.nextDouble() - 0.5) * 0.8)), 0),
                            1.4f + r.nextFloat() * 1.2f * sp.L());
                }
            } else {
                // afterglow and ring on the floor every 7 ticks from the scorch tick
                if (floor && t >= scorch && (t - scorch) % 7 == 0) {
                    // Non-fire jets mark the floor from the scorch tick on, every 7 ticks, with a
                    // flat afterglow and a ring.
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

    public static void groundShatter(FlightSpec sp, Vec3 at, float R) {
        // SIZE comes from the given spec even though the crack and chip families are fixed.
        SIZE = sp.size();
        RandomSource r = rnd();
        Vec3 g0 = at.add(0, 0.03, 0);
        // The central crack is 1.3 R across.
        spawn("stone_crack", g0, Vec3.ZERO, R * 1.3f, 40, Course.NONE, Fade.LATE, Mode.FLAT, UP, 6, 0);
        for (int k = 0; k < 6; k++) {
            // Six surrounding cracks at 60-degree steps with up to 0.5 radians of jitter, 0.55 to
            // 0.85 R out, 0.005 below the main crack.
            double a = k * Math.PI * 2 / 6 + r.nextDouble() * 0.5;
            double rr = R * (0.55 + r.nextDouble() * 0.3);
            spawn("stone_crack", g0.add(Math.cos(a) * rr, -0.005, Math.sin(a) * rr),
                    Vec3.ZERO, R * (0.5f + r.nextFloat() * 0.25f), 34, Course.NONE, Fade.LATE, Mode.FLAT, UP, 6, 1 + r.nextInt(3));
        }
        // two staggered waves of flat rays pointing outward
        for (int w = 0; w < 2; w++) {
            // Wave w is rotated 0.4 radians and starts 9 ticks after the first; within a wave
            // delays cycle 1, 2, 3 by k mod 3.
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI * 2 / 8 + w * 0.4;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                oriented(g(sp, "ray"), at.add(Math.cos(a) * R * 0.45, 0.05, Math.sin(a) * R * 0.45),
                        d, R * 0.8f, Mode.FLAT, 10, 1 + w * 9 + k % 3);
            }
        }
        // Fourteen twinkles scattered within R, rising after 2 to 11 ticks.
        for (int m = 0; m < 14; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = r.nextDouble() * R;
            spawn(g(sp, "twinkle"),
                    at.add(Math.cos(a) * rr, 0.1, Math.sin(a) * rr),
                    new Vec3(0, 0.015, 0), 0.3f * vary(), 20, Course.NONE, Fade.LATE, 2 + r.nextInt(10));
        }
        // Ten clouds 0.3 to 0.8 R out, drifting outward and up.
        for (int m = 0; m < 10; m++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = R * (0.3 + r.nextDouble() * 0.5);
            spawn(g(sp, "cloud"), at.add(Math.cos(a) * rr, 0.15, Math.sin(a) * rr),
                    new Vec3(Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03), 0.6f * vary(), 16,
                    Course.SMOKE, Fade.LATE, r.nextInt(3));
        }
        // deepslate chips thrown up and outward
        for (int m = 0; m < 24; m++) {
            // Chips fly outward 0.08 to 0.16 and up 0.15 to 0.30 as CUBE particles spinning about
            // a random normalised axis, with frame life −1.
            double a = r.nextDouble() * Math.PI * 2; double v = 0.08 + r.nextDouble() * 0.08;
            spawn("deepslate_chip", at.add(0, 0.2, 0),
                    new Vec3(Math.cos(a) * v, 0.15 + r.nextDouble() * 0.15, Math.sin(a) * v),
                    0.07f, 22, Course.CHIP, Fade.LATE, Mode.CUBE,
                    new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).normalize(), -1, 0);
        }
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

        /**
         * big is built by FlightSpec.of from the same school, tier, rw(), burst() and rays(), with
         * L() × max(0.3, scale) and the remaining two arguments set to 0.
         */
        public Field(FlightSpec sp, net.minecraft.world.phys.Vec3 at, int type, int len, float radius, float scale,
                float p1, float p2, boolean shatter) {
            this.sp = sp; this.at = at; this.type = type; this.len = len; this.radius = radius;
            this.scale = scale; this.p1 = p1; this.p2 = p2; this.shatter = shatter;
            // bursts are built on a spec enlarged by scale
            this.big = FlightSpec.of(sp.school(), sp.tier(), sp.L() * Math.max(0.3f, scale), sp.rw(),
                    0, 0f, sp.burst(), sp.rays());
            // looping school sound while the lasting fields run
            if (type == POOL || type == COLLAPSE || type == SHELL || type == SWARM) {
                // For POOL, COLLAPSE, SHELL and SWARM, the supplied condition turns false once t
                // reaches len or FlightFx no longer contains this field.
                ReviewedEffectAudio.loop(sp.school(), () -> t < len && FlightFx.contains(this), () -> at);
            }
        }

        /** A burst scaled by mul. */
        void burst(float mul) {
            // mul 1 reuses big; other values rebuild the spec with big.L() × mul.
            FlightSpec b = mul == 1f ? big : FlightSpec.of(sp.school(), sp.tier(), big.L() * mul, sp.rw(), 0, 0f, sp.burst(), sp.rays());
            // A burst is a launch flash 1 above the spot pointing up and a full landing 0.4 above
            // it; with shatter set, a ground shatter of radius × mul follows.
            launchFlash(b, at.add(0, 1, 0), UP);
            landing(b, at.add(0, 0.4, 0), UP, false);
            if (shatter) groundShatter(sp, at, radius * mul);
        }

        @Override public boolean tick() {
            SIZE = sp.size();
            // Returns false without drawing once t reaches len; every case below runs only before
            // that.
            if (t >= len) return false;
            RandomSource r = rnd();
            float R = radius;
            FlightSpec.Tier tr = sp.tier();
            switch (type) {
                // SELF: waves of bursts every 14 ticks plus rising twinkles
                case SELF -> {
                    // waves is round(p1), at least 1; wave w bursts at tick 14w with mul 1 +
                    // 0.35w. Example: p1 3 bursts at ticks 0, 14 and 28 with mul 1, 1.35 and 1.7.
                    int waves = Math.max(1, Math.round(p1));
                    int gap = 14;
                    for (int w = 0; w < waves; w++) {
                        if (t == w * gap) {
                            burst(1.0f + 0.35f * w);
                            // Fire with p2 above 0 adds a pillar of height p2 × (1 + 0.2w) on each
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
                    // Tick 0 lays a wide ring; smaller rings of random size follow every fourth
                    // tick until 8 ticks before the end.
                    if (t == 0) oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 2.2f, Mode.FLAT, 16, 0);
                    if (t % 4 == 0 && t < len - 8) {
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * (1.2f + r.nextFloat()), Mode.FLAT, 16, 0);
                    }
                    if (t < len - 8) {
                        for (int m = 0; m < 4; m++) {
                            FlightParticle p = spawn(m % 3 == 0 ? g(sp, "spew") : g(sp, "trail"),
                                    at, Vec3.ZERO, 0.36f * vary(), 22 + r.nextInt(6), Course.POOL, Fade.LATE, 0);
                            // Each pooled particle gets the centre, a random start angle, a radius
                            // of 0.7 to 1.2 R and a value of 0.1 to 0.45.
                            if (p != null) p.pool(at, r.nextFloat() * (float) Math.PI * 2f, R * (0.7f + r.nextFloat() * 0.5f), 0.1f + r.nextFloat() * 0.35f);
                        }
                    }
                    // The pool stops emitting 8 ticks before the end and bursts on that tick.
                    if (t == len - 8) burst(1.0f);
                }
                // SHELL: particles close into a sphere around the spot, burst when it closes
                case SHELL -> {
                    // close is round(p1), or 60% of len when p1 is not positive; e.g. len 40
                    // closes at 24.
                    int close = p1 > 0f ? Math.round(p1) : Math.round(len * 0.6f);
                    if (t < close) {
                        for (int m = 0; m < 6; m++) {
                            double a = r.nextDouble() * Math.PI * 2, e = (r.nextDouble() - 0.5) * Math.PI * 0.9;
                            // d is a unit direction with elevation up to ±0.45π, placing particles
                            // on a sphere of radius R around a point 1 above the spot.
                            Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                            // Each particle lives until just past close (close − t + 2), so the
                            // shell finishes as the burst fires.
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
                    // every defaults to 8 and beats to len / every, at least 1. Example: len 40
                    // gives 5 beats on ticks 0, 8, 16, 24 and 32, the last one bursting.
                    int every = p1 > 0f ? Math.round(p1) : 8;
                    int beats = p2 > 0f ? Math.round(p2) : Math.max(1, len / every);
                    if (t % every == 0 && t / every < beats) {
                        int k = t / every;
                        // Beat k enlarges both rings and the particle spread by 1 + 0.5k; the last
                        // beat's flare is 60% larger.
                        float grow = 1f + k * 0.5f;
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 0.9f * grow, Mode.FLAT, 16, 0);
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 1.5f * grow, Mode.FLAT, 16, 2);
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
                    // H is p1 when positive, otherwise 3.2 blocks above the spot.
                    float H = p1 > 0f ? p1 : 3.2f;
                    Vec3 up = at.add(0, H, 0);
                    if (t == 0) launchFlash(big, up, UP);
                    if (t < len - 10) {
                        // The hovering flare pulses ±8% each tick until 10 ticks before the end,
                        // when the burst fires.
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
                    // The detonation tick is 8 ticks before the end.
                    int boom = len - 8;
                    if (t == 0) {
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * 2.4f, Mode.FLAT, 16, 0);
                        spawn(art(g(sp, "flare"), tr), at.add(0, 0.9, 0), Vec3.ZERO, 1.2f, 6);
                    }
                    if (t < boom) {
                        // particles circling on the ground
                        for (int m = 0; m < 5; m++) {
                            // Ground particles circle at 0.8 to 1.5 R; the last argument ranges
                            // 0.1 to 1.3, wider than POOL's.
                            FlightParticle p = spawn(m % 3 == 0 ? art(g(sp, "spew"), tr) : g(sp, "trail"),
                                    at, Vec3.ZERO, 0.36f * vary(), 18 + r.nextInt(6), Course.POOL, Fade.LATE, 0);
                            if (p != null) p.pool(at, r.nextFloat() * (float) Math.PI * 2f, R * (0.8f + r.nextFloat() * 0.7f), 0.1f + r.nextFloat() * 1.2f);
                        }
                        // particles on a shell around the core
                        for (int m = 0; m < 3; m++) {
                            // Elevation 0 to 0.45π keeps the shell on the upper half, radius 1.3 R
                            // around a point 0.9 up.
                            double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * Math.PI * 0.45;
                            Vec3 d = new Vec3(Math.cos(e) * Math.cos(a), Math.sin(e), Math.cos(e) * Math.sin(a));
                            FlightParticle p = spawn(m == 0 ? g(sp, "twinkle") : g(sp, "trail"),
                                    at.add(0, 0.9, 0).add(d.scale(R * 1.3)), Vec3.ZERO, 0.32f * vary(),
                                    14 + r.nextInt(6), Course.SHELL, Fade.LATE, 0);
                            if (p != null) p.shell(at.add(0, 0.9, 0), d, R * 1.3f);
                        }
                        // The ring shrinks from 2.4 R toward 0.8 R as t nears boom, while the
                        // flare grows from 0.6 toward 2.0.
                        if (t % 5 == 0) oriented(art(g(sp, "ring"), tr), at.add(0, 0.05, 0), UP, R * (2.4f - 1.6f * t / boom), Mode.FLAT, 12, 0);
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
                    // The detonation is skipped when p2 is negative.
                    if (t == boom && p2 >= 0f) {
                        // gravity gets a heavier detonation; other schools a spew fountain
                        burst(2.2f);
                        // Every detonation gets a wide ring 4 R across, then gravity its heavier
                        // extras and other schools a spew fountain.
                        oriented(art(g(sp, "ring"), tr), at.add(0, 0.1, 0), UP, R * 4f, Mode.FLAT, 18, 0);
                        if (sp.school().art == School.Art.GRAVITY) {
                            // Gravity's flare is sized by R itself, 3.2 R, independent of spec
                            // size beyond SIZE.
                            spawn(art(g(sp, "flare"), FlightSpec.Tier.HUGE), at.add(0, 0.9, 0), Vec3.ZERO, 3.2f * R, 10, Course.NONE, Fade.LATE, 0);
                            for (int w = 0; w < 3; w++) oriented(art(g(sp, "ring"), tr), at.add(0, 0.1, 0), UP, R * (3f + 1.6f * w), Mode.FLAT, 16, w * 3);
                            for (int m = 0; m < 30; m++) { // sparks thrown outward
                                double a = r.nextDouble() * Math.PI * 2, e = r.nextDouble() * 1.3, v = 0.14 + r.nextDouble() * 0.16;
                                spawn(g(sp, "twinkle"), at.add(0, 0.6, 0), new Vec3(Math.cos(a) * Math.cos(e) * v, Math.sin(e) * v, Math.sin(a) * Math.cos(e) * v), 0.42f * vary(), 18, Course.FIREBALL, Fade.LATE, r.nextInt(2));
                            }
                            for (int m = 0; m < 12; m++) { // rays spread around the core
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
                            // Flat afterglow facing up, 3.4 R, lasting 36 ticks after a 2-tick
                            // delay.
                            spawn(g(sp, "afterglow"), at.add(0, 0.05, 0), Vec3.ZERO, 3.4f * R, 36, Course.NONE, Fade.EARLY, Mode.FLAT, UP, 36, 2); // ground afterglow
                        } else for (int m = 0; m < 16; m++) {
                            double a = r.nextDouble() * Math.PI * 2, v = 0.08 + r.nextDouble() * 0.1;
                            spawn(art(g(sp, "spew"), tr), at.add(0, 0.5, 0), new Vec3(Math.cos(a) * v, 0.18 + r.nextDouble() * 0.16, Math.sin(a) * v),
                                    0.5f * vary(), 18, Course.FIREBALL, Fade.LATE, 0);
                        }
                        // tumbling deepslate debris
                        for (int m = 0; m < 28; m++) {
                            // Twenty-eight spinning CUBE chips follow every detonation, gravity or
                            // not.
                            double a = r.nextDouble() * Math.PI * 2, v = 0.06 + r.nextDouble() * 0.12;
                            spawn("deepslate_chip", at.add(0, 0.3, 0), new Vec3(Math.cos(a) * v, 0.2 + r.nextDouble() * 0.22, Math.sin(a) * v), 0.08f, 26, Course.CHIP, Fade.LATE, Mode.CUBE,
                                    new net.minecraft.world.phys.Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).normalize(), -1, 0);
                        }
                    }
                }
                // SWARM: a trickle of particles inside the swarm cloud's current radius
                case SWARM -> {
                    // reach comes from SwarmCloud.radiusAt(t), so the trickle fills whatever
                    // radius the swarm has at this tick.
                    float reach = (float) SwarmCloud.radiusAt(t);
                    for (int m = 0; m < 3; m++) {
                        double a = r.nextDouble() * Math.PI * 2, y = r.nextDouble() * 2 - 1, ring = Math.sqrt(1 - y * y);
                        // y uniform in [-1, 1] with ring = sqrt(1 − y²) and a uniform angle gives
                        // a direction uniform over the sphere.
                        Vec3 q = new Vec3(Math.cos(a) * ring, y, Math.sin(a) * ring); // uniform sphere
                        // Particles sit 30% to 90% of reach out, never at the very centre or edge.
                        Vec3 spot = at.add(q.scale(reach * (0.3 + r.nextDouble() * 0.6)));
                        // Velocity is the horizontal direction turned 90 degrees plus a little
                        // vertical part, giving a slow swirl about the vertical.
                        Vec3 vel = new Vec3(-q.z, 0.12 * q.y, q.x).scale(0.025); // slow swirl
                        // Life is min(10, len − t), so no particle outlives the field.
                        spawn(m == 0 ? g(sp, "spew") : g(sp, "trail"), spot, vel,
                                0.24f * vary(), Math.min(10, len - t), Course.NONE, Fade.LATE, 0);
                    }
                }
                default -> {
                }
            }
            t++;
            return true;
        }
    }

    /** A ground-hugging wave that widens as it starts and travels along a horizontal direction,
     *  following the floor beneath it. */
    public static final class Tide implements Script {
        final FlightSpec sp;
        final Vec3 dir;
        final Vec3 side;
        final int len;
        final float width;
        final float speed;
        double x;
        double y;
        double z;
        int t;

        public Tide(FlightSpec sp, Vec3 at, Vec3 dir, int len, float width, float speed) {
            this.sp = sp;
            // Direction is flattened onto the horizontal plane; side is it turned 90 degrees about
            // the vertical.
            this.dir = new Vec3(dir.x, 0.0, dir.z).normalize();
            side = new Vec3(-this.dir.z, 0.0, this.dir.x);
            x = at.x;
            y = at.y;
            z = at.z;
            this.len = len;
            this.width = width;
            this.speed = speed;
        }

        /** The sprite family for a role; fire specs use the fixed fire families. */
        String fam(String role) {
            // Non-fire schools resolve through g(), with spew also taking the big variant on big
            // tiers.
            if (!sp.isFire()) {
                return role.equals("spew") ? Flight.art(Flight.g(sp, role), sp.tier()) : Flight.g(sp, role);
            }
            String s;
            // Fire roles map to fixed fire families; any other role, including twinkle, becomes
            // fire_ember.
            switch (role) {
                case "spew":
                    s = "flight_fire_spew";
                    break;
                case "trail":
                    s = "fire_flame";
                    break;
                case "ring":
                    s = "fire_ring24";
                    break;
                case "cloud":
                    s = "fire_smoke";
                    break;
                case "afterglow":
                    s = "fire_lava";
                    break;
                default:
                    s = "fire_ember";
                    break;
            }
            return s;
        }

        @Override
        public boolean tick() {
            Flight.SIZE = sp.size();
            if (t >= len) {
                return false;
            }
            RandomSource r = Flight.rnd();
            // From tick 1 the foot advances speed along the direction and snaps to the floor
            // searched from 0.5 above its previous height; with no floor found it keeps that
            // height.
            if (t > 0) {
                x += dir.x * speed;
                z += dir.z * speed;
                Double f = Flight.floorUnder(new Vec3(x, y + 0.5, z));
                if (f != null) {
                    y = f;
                }
            }
            Vec3 foot = new Vec3(x, y, z);
            // width ramps up over the first ticks
            float w = width * Math.min(1.0F, 0.35F + t / 10.0F);
            // w ramps from 35% of width at t 0 to full from t 7 on; n = round(6 + 6w), e.g. width
            // 1 at full gives 12 particles per tick.
            int n = Math.round(6.0F + 6.0F * w);
            for (int m = 0; m < n; m++) {
                // s places each particle across the wave, up to w either side; it also pushes the
                // particle outward by s × 0.02.
                double s = (r.nextDouble() - 0.5) * 2.0 * w;
                Vec3 p = foot.add(side.scale(s)).add(0.0, 0.1 + r.nextDouble() * 0.3, 0.0);
                Vec3 vel = dir.scale(speed * 0.9 + r.nextDouble() * 0.05).add(side.scale(s * 0.02))
                        .add(0.0, 0.08 + r.nextDouble() * 0.08, 0.0);
                // Every third particle is the larger spew family.
                boolean big = m % 3 == 0;
                Flight.spawn(big ? fam("spew") : fam("trail"), p, vel, (big ? 0.5F : 0.36F) * Flight.vary(),
                        14 + r.nextInt(6), FlightParticle.Course.FIREBALL, FlightParticle.Fade.LATE, 0);
            }
            // A flat ring every third tick, 1.6 w across.
            if (t % 3 == 0) {
                Flight.oriented(fam("ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, w * 1.6F, FlightParticle.Mode.FLAT,
                        14, 0);
            }
            if (t % 2 == 0) {
                // Every other tick a flat afterglow mark (lava for fire) lasting 40 ticks, left
                // behind as the wave moves on.
                Flight.spawn(fam("afterglow"),
                        foot.add(side.scale((r.nextDouble() - 0.5) * w * 1.4)).add(0.0, 0.03, 0.0), Vec3.ZERO,
                        0.8F + r.nextFloat() * 0.6F, 40, FlightParticle.Course.NONE, FlightParticle.Fade.LATE,
                        FlightParticle.Mode.FLAT, Flight.UP, 40, 0);
            }
            for (int m = 0; m < 2; m++) {
                Flight.spawn(fam("twinkle"),
                        foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.4 + r.nextDouble() * 0.8, 0.0),
                        new Vec3(0.0, 0.01, 0.0), 0.3F * Flight.vary(), 12);
            }
            if (t % 2 == 1) {
                Flight.spawn(fam("cloud"), foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.6, 0.0),
                        dir.scale(speed * 0.5).add(0.0, 0.02, 0.0), 0.7F * Flight.vary(), 14,
                        FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
            }
            // Dark and rot add souls or butterflies every third tick, carried forward with the
            // wave.
            if (sp.school().art == School.Art.DARK && t % 3 == 0) {
                Flight.spawn("dark_soul", foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.5, 0.0),
                        dir.scale(speed * 0.6).add(0.0, 0.015, 0.0), 0.4F * Flight.vary(), 28,
                        FlightParticle.Course.TRAIL, FlightParticle.Fade.LATE, 0);
            }
            if (sp.school().art == School.Art.ROT && t % 3 == 0) {
                Flight.spawn("rot_butterfly", foot.add(side.scale((r.nextDouble() - 0.5) * 2.0 * w)).add(0.0, 0.5, 0.0),
                        dir.scale(speed * 0.5).add(0.0, 0.01, 0.0), 0.32F * Flight.vary(), 34,
                        FlightParticle.Course.FLUTTER, FlightParticle.Fade.LATE, 0);
            }
            t++;
            return true;
        }
    }

    /** A travelling column of motes circling a moving foot point; in storm mode the spread grows
     *  over the first half of its life and motes ride in bands. */
    public static final class Vortex implements Script {
        final FlightSpec sp;
        final int len;
        final int density;
        final float height;
        final float radius;
        final float speed;
        final float turn;
        public final boolean storm;
        final Vec3 dir;
        double x;
        double z;
        double floor;
        int t;

        public Vortex(FlightSpec sp, Vec3 at, Vec3 dir, int len, float height, float radius, float speed, int density,
                float turn) {
            this(sp, at, dir, len, height, radius, speed, density, turn, false);
        }

        public Vortex(FlightSpec sp, Vec3 at, Vec3 dir, int len, float height, float radius, float speed, int density,
                float turn, boolean storm) {
            this.storm = storm;
            this.sp = sp;
            // Direction is flattened onto the horizontal plane; the column's base height starts at
            // the given point.
            this.dir = new Vec3(dir.x, 0.0, dir.z).normalize();
            x = at.x;
            z = at.z;
            floor = at.y;
            this.len = len;
            this.height = height;
            this.radius = radius;
            this.speed = speed;
            this.density = density;
            this.turn = turn;
            // looping sound follows the column's middle while it lives
            ReviewedEffectAudio.loop(sp.school(), () -> t < len && FlightFx.contains(this),
                    () -> new Vec3(x, floor + height * 0.5, z));
        }

        @Override
        public boolean tick() {
            Flight.SIZE = sp.size();
            RandomSource r = Flight.rnd();
            if (t >= len) {
                return false;
            }
            // From tick 1 the foot advances speed along the direction and follows the floor found
            // from 0.5 above the previous base height.
            if (t > 0) {
                x += dir.x * speed;
                z += dir.z * speed;
                Double f = Flight.floorUnder(new Vec3(x, floor + 0.5, z));
                if (f != null) {
                    floor = f;
                }
            }
            Vec3 foot = new Vec3(x, floor, z);
            // spread() is read once per tick; the non-storm paths get the plain radius from it.
            float R = spread();
            // Storm mode has its own emission and returns before the plain column code.
            if (storm) {
                stormTick(foot, R, r);
                t++;
                return true;
            }
            if (!sp.isFire()) {
                // Tick 0 marks the base with a wide ring and a flare 1.5 up.
                if (t == 0) {
                    Flight.oriented(Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, radius * 3.2F,
                            FlightParticle.Mode.FLAT, 14, 0);
                    Flight.spawn(Flight.g(sp, "flare"), foot.add(0.0, 1.5, 0.0), Vec3.ZERO, 1.6F, 6);
                }
                for (int m = 0; m < density; m++) {
                    // a0 spaces density particles evenly around the column and turns turn radians
                    // per tick.
                    float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / density);
                    FlightParticle p = Flight.spawn(m % 2 == 0 ? Flight.g(sp, "spew") : Flight.g(sp, "trail"),
                            foot.add(0.0, 0.1, 0.0), Vec3.ZERO, (m % 2 == 0 ? 0.4F : 0.34F) * Flight.vary(), 24,
                            FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                    if (p != null) {
                        // The particle is handed its start angle and this vortex, whose fields it
                        // can read each frame.
                        p.column(a0, this);
                    }
                }
                // Clouds every third tick above the column top, carried along with the column.
                if (t % 3 == 0) {
                    Flight.spawn(Flight.g(sp, "cloud"), foot.add(0.0, height + 0.3, 0.0),
                            new Vec3(dir.x * speed, 0.03, dir.z * speed), 0.8F * Flight.vary(), 14,
                            FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
                }
                // Twinkles every fourth tick within the column's footprint and height.
                if (t % 4 == 1) {
                    Flight.spawn(Flight.g(sp, "twinkle"),
                            foot.add((r.nextDouble() - 0.5) * radius * 2.0, 0.3 + r.nextDouble() * height,
                            (r.nextDouble() - 0.5) * radius * 2.0), new Vec3(0.0, 0.01, 0.0), 0.4F * Flight.vary(), 12);
                }
                // Ground ring every sixth tick at 2.6 × the current spread.
                if (t % 6 == 0) {
                    Flight.oriented(Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP, R * 2.6F,
                            FlightParticle.Mode.FLAT, 14, 0);
                }
                if (storm && t % 2 == 0) {
                    double a = r.nextDouble() * 3.141592653589793 * 2.0;
                    Flight.spawn(Flight.g(sp, "cloud"),
                            foot.add(Math.cos(a) * R, 0.3 + r.nextDouble() * 0.6, Math.sin(a) * R),
                            new Vec3(Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03), 0.9F * Flight.vary(), 16,
                            FlightParticle.Course.CLOUD, FlightParticle.Fade.LATE, 0);
                }
                t++;
                return true;
            }
            if (t == 0) {
                Flight.oriented(Flight.fire(sp, "fire_ring24"), foot.add(0.0, 0.05, 0.0), Flight.UP, radius * 3.2F,
                        FlightParticle.Mode.FLAT, 14, 0);
                Flight.spawn(Flight.fire(sp, "fire_flare"), foot.add(0.0, 1.5, 0.0), Vec3.ZERO, 1.6F, 6);
            }
            // Fire alternates flames and larger spew particles around the column.
            for (int m = 0; m < density; m++) {
                float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / density);
                boolean flame = m % 2 == 0;
                FlightParticle p = Flight.spawn(flame ? "fire_flame" : "flight_fire_spew", foot.add(0.0, 0.1, 0.0),
                        Vec3.ZERO, (flame ? 0.38F : 0.46F) * Flight.vary(), 24, FlightParticle.Course.COLUMN,
                        FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    p.column(a0, this);
                }
            }
            if (t % 2 == 0) {
                // Embers every other tick from a random height in the column, spread by radius.
                Flight.embers(foot.add(0.0, 0.5 + r.nextDouble() * height, 0.0), 2, radius);
            }
            if (t % 3 == 0) {
                Flight.spawn(Flight.fire(sp, "fire_smoke"), foot.add(0.0, height + 0.3, 0.0),
                        new Vec3(dir.x * speed, 0.035, dir.z * speed), 0.7F * Flight.vary(), 14,
                        FlightParticle.Course.SMOKE, FlightParticle.Fade.LATE, 0);
            }
            if (t % 6 == 0) {
                Flight.oriented(Flight.fire(sp, "fire_ring24"), foot.add(0.0, 0.05, 0.0), Flight.UP, R * 2.6F,
                        FlightParticle.Mode.FLAT, 14, 0);
            }
            // A short-lived crack under the column on ticks where t mod 8 is 4.
            if (t % 8 == 4) {
                Flight.spawn(Flight.fire(sp, "fire_crack"), foot.add(0.0, 0.02, 0.0), Vec3.ZERO, radius * 2.2F, 20,
                        FlightParticle.Course.NONE, FlightParticle.Fade.EARLY, FlightParticle.Mode.FLAT, Flight.UP, 8,
                        0);
            }
            // A side pillar on ticks where t mod 10 is 5, 0.6 to 1.2 radius out from the base.
            if (!storm && t % 10 == 5) {
                double a = r.nextDouble() * 3.141592653589793 * 2.0;
                double rr = radius * (0.6 + r.nextDouble() * 0.6);
                Flight.pillar(foot.add(Math.cos(a) * rr, 0.0, Math.sin(a) * rr), 1.3F + r.nextFloat() * 0.8F);
            }
            t++;
            return true;
        }

        /** One storm tick: an outer band of flakes or flames and an inner band of smoke. */
        void stormTick(Vec3 foot, float R, RandomSource r) {
            boolean fire = sp.isFire();
            boolean frost = sp.school().art == School.Art.FROST;
            // flake is the outer band family: flames for fire, flakes for frost, twinkles
            // otherwise.
            String flake = fire ? "fire_flame" : frost ? "frost_flake" : Flight.g(sp, "twinkle");
            String own = sp.school().art.prefix + "_fire_smoke";
            // smoke is fire_smoke for fire, the school's own prefix_fire_smoke when registered and
            // the school is not frost, and its cloud family otherwise.
            String smoke = fire ? "fire_smoke" : !frost && Flight.SPRITES.containsKey(own) ? own : Flight.g(sp, "cloud");
            if (t == 0) {
                Flight.oriented(fire ? "fire_ring24" : Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP,
                        radius * 3.2F, FlightParticle.Mode.FLAT, 14, 0);
                Flight.spawn(fire ? "fire_flare" : Flight.g(sp, "flare"), foot.add(0.0, 0.8, 0.0), Vec3.ZERO, 1.6F, 6);
            }
            // Frost halves the outer band (at least 2) and puts the full density in the inner
            // band; other schools use full density outside and a third (at least 2) inside.
            int outer = frost ? Math.max(2, density / 2) : density;
            for (int m = 0; m < outer; m++) {
                float a0 = (float) (t * turn + m * 3.141592653589793 * 2.0 / outer);
                // Fire's outer band is mostly spew, with a flame every fourth slot.
                String fam = fire ? m % 4 == 0 ? "fire_flame" : "flight_fire_spew" : flake;
                FlightParticle p = Flight.spawn(fam, foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                        (fire ? m % 4 == 0 ? 0.3F : 0.44F : 0.3F) * Flight.vary(), 26 + r.nextInt(8),
                        FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    // Outer band particles get the start angle, this vortex and random band
                    // values: 0.72 to 1.0, a height up to 40% of the column, 0.22 to 0.28 and
                    // 0.018 to 0.030.
                    p.band(a0, this, 0.72F + r.nextFloat() * 0.28F, r.nextFloat() * height * 0.4F,
                            0.22F + r.nextFloat() * 0.06F, 0.018F + r.nextFloat() * 0.012F);
                }
            }
            int inner = frost ? density : Math.max(2, density / 3);
            for (int m = 0; m < inner; m++) {
                // The inner band turns at 60% of the outer rate with a 1.3-radian phase offset, so
                // the two bands slide past each other.
                float a0 = (float) (t * turn * 0.6 + m * 3.141592653589793 * 2.0 / inner + 1.3);
                FlightParticle p = Flight.spawn(smoke, foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                        (smoke.equals(own) ? 0.85F : 0.6F) * Flight.vary(), 28 + r.nextInt(8),
                        FlightParticle.Course.COLUMN, FlightParticle.Fade.LATE, 0);
                if (p != null) {
                    // Frost spreads its inner band wider (0.3 to 0.75) than other schools (0.42 to
                    // 0.62).
                    p.band(a0, this, frost ? 0.3F + r.nextFloat() * 0.45F : 0.42F + r.nextFloat() * 0.2F,
                            r.nextFloat() * height * 0.3F, 0.13F + r.nextFloat() * 0.05F,
                            0.016F + r.nextFloat() * 0.01F);
                }
                // Frost and fire add a particle on every other inner slot at a fixed offset angle.
                if (frost && m % 2 == 0) {
                    FlightParticle q = Flight.spawn("frost_flake", foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                            0.26F * Flight.vary(), 24 + r.nextInt(6), FlightParticle.Course.COLUMN,
                            FlightParticle.Fade.LATE, 0);
                    if (q != null) {
                        q.band(a0 + 0.9F, this, 0.35F + r.nextFloat() * 0.3F, r.nextFloat() * height * 0.45F, 0.17F,
                                0.02F);
                    }
                }
                if (fire && m % 2 == 0) {
                    FlightParticle q = Flight.spawn(Flight.fire(sp, "fire_flame"), foot.add(0.0, 0.1, 0.0), Vec3.ZERO,
                            0.28F * Flight.vary(), 22 + r.nextInt(6), FlightParticle.Course.COLUMN,
                            FlightParticle.Fade.LATE, 0);
                    if (q != null) {
                        q.band(a0 + 0.7F, this, 0.42F + r.nextFloat() * 0.2F, r.nextFloat() * height * 0.35F, 0.15F,
                                0.02F);
                    }
                }
            }
            // Ground ring every sixth tick at 2.6 × the current spread, fire_ring24 for fire.
            if (t % 6 == 0) {
                Flight.oriented(fire ? "fire_ring24" : Flight.g(sp, "ring"), foot.add(0.0, 0.05, 0.0), Flight.UP,
                        R * 2.6F, FlightParticle.Mode.FLAT, 14, 0);
            }
            if (fire && t % 2 == 0) {
                Flight.embers(foot.add(0.0, 0.4 + r.nextDouble() * height * 0.5, 0.0), 2, R);
            }
            if (!fire && t % 4 == 1) {
                Flight.spawn(Flight.g(sp, "twinkle"),
                        foot.add((r.nextDouble() - 0.5) * R * 2.0, 0.3 + r.nextDouble() * height * 0.6,
                        (r.nextDouble() - 0.5) * R * 2.0), new Vec3(0.0, 0.01, 0.0), 0.35F * Flight.vary(), 12);
            }
        }

        /** Current radius; a storm grows from 35% to full over the first half of its life. */
        public float spread() {
            // Example: radius 2, len 40, t 10 gives 2 × (0.35 + 0.65 × 0.5) = 1.35; from t 20 on
            // the storm holds its full radius.
            return storm ? radius * (0.35F + 0.65F * Math.min(1.0F, t / (len * 0.5F))) : radius;
        }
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
            // Forward defaults to world up, which the side-flame test in surge() treats as
            // vertical.
            this(sp, site, rise, hold, sink, scale, UP);
        }

        public Surge(FlightSpec sp, Vec3 site, int rise, int hold, int sink, float scale, Vec3 forward) {
            // Assumes no crack is drawn yet, so birth() draws one.
            this(sp, site, rise, hold, sink, scale, forward, false);
        }

        public Surge(FlightSpec sp, Vec3 site, int rise, int hold, int sink, float scale,
                     Vec3 forward, boolean landingCrackPresent) {
            this.landingCrackPresent = landingCrackPresent;
            this.sp = sp; this.site = site; this.rise = rise; this.hold = hold;
            this.sink = sink; this.scale = scale; this.forward = forward;
        }

        @Override public boolean tick() {
            SIZE = sp.size();
            if (age == 0) birth();
            // Timeline: birth at age 0, the main surge at age rise, then, only for scale 1 or
            // more, a 0.45-strength surge every 5 ticks of hold with idle emission between; the
            // sink ticks emit nothing.
            if (age == rise)                        surge(scale);
            else if (age > rise && age < rise + hold && scale >= 1f) {
                if ((age - rise) % 5 == 0) surge(0.45f * scale); else idle();
            }
            age++;
            // Keeps running until age passes rise + hold + sink, so the last call is the one at
            // that age.
            return age <= rise + hold + sink;
        }

        void birth() {
            RandomSource r = rnd();
            Vec3 base = site.add(0, 0.02, 0);
            // The crack lives for the whole surge plus a small margin (2 ticks when quick, 6
            // otherwise).
            int life = rise + hold + sink;
            float w = 1.6f;
            // A scale below 1 marks a quick surge, with shorter cracks and pillars.
            boolean quick = scale < 1f;

            // a crack under the landing, unless one is already there
            if (!landingCrackPresent) groundCrack(sp, site, w * 1.6f,
                    life + (quick ? 2 : 6), quick ? 4 : 6, 0);

            // Fire births with three smoke puffs and six embers; other schools with chips, dust
            // clouds and twinkles.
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
                    // Six chips 0.2 out, kicked up 0.08 to 0.14 on the CHIP course.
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
            // Fire pops a markless pillar whose height, fill and cadence follow strength and
            // quickness.
            if (sp.isFire()) {
                // a short flame column for the pop
                pillar(site, (quick ? 2.0f : 2.4f) + 1.2f * strength, strength,
                        quick ? 0.7f : 1.0f, false);

                // flames streaming out to both sides of the flight direction,
                // unless that direction is near vertical
                if (Math.abs(forward.y) < 0.9) {
                    // side is forward turned 90 degrees horizontally; flames alternate between the
                    // two edges.
                    Vec3 side = new Vec3(-forward.z, 0, forward.x).normalize();
                    for (int m = 0; m < Math.round(8 * strength); m++) {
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
                    // Two out of three pieces are embers, living longer (26 to 33 ticks) than the
                    // flames.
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
                // Other schools: a flare 0.4 up, then spews, trails, chips, clouds and twinkles,
                // counts and sizes scaled by strength.
                spawn(g(sp, "flare"), base.add(0, .4, 0), Vec3.ZERO, 1.3f * strength, 6);
                // earthen spew shooting up, then trails, chips, dust and twinkles
                for (int m = 0; m < Math.round(18 * strength); m++) {
                    double an = r.nextDouble() * Math.PI * 2, rr = r.nextDouble() * .2;
                    // Upward speed is (0.22 to 0.40) × (0.6 + 0.4 × strength), so a 0.45 surge
                    // shoots about 78% as fast.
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

        /**
         * Between pulses: a couple of flames, occasional smoke and embers for fire; a trail mote
         * and an occasional twinkle otherwise.
         */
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
        for (int m = 0; m < n; m++) {
            // Each rock flies 0.03 to 0.10 outward and 0.16 to 0.32 up as a CUBE particle with no
            // axis, living 44 to 55 ticks.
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
        // Offsets are multiples of forward and side, so halfWidth and the jitter are in blocks
        // only when forward is a horizontal unit vector.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        for (int edge = -1; edge <= 1; edge += 2) {
            for (float rank : ranks) {
                // One spot per edge and rank, placed rank × halfWidth to that side with up to
                // ±0.35 jitter along forward.
                Vec3 spot = at.add(side.scale(edge * rank * halfWidth))
                                .add(forward.scale((r.nextDouble() - 0.5) * 0.7));
                for (int c = 0; c < n; c++) {
                    // Each thrown chip moves outward to its own edge at 0.03 to 0.09 and up 0.09
                    // to 0.19.
                    double out = edge * (0.03 + r.nextDouble() * 0.06), along = (r.nextDouble() - 0.5) * 0.16;
                    spawn("deepslate_chip", spot.add(forward.scale(along)).add(0, 0.15 + r.nextDouble() * 0.5, 0),
                            side.scale(out).add(forward.scale(along * 0.3)).add(0, 0.09 + r.nextDouble() * 0.1, 0),
                            0.09f + r.nextFloat() * 0.06f, 18 + r.nextInt(8), BOMB, NONE, Mode.BILLBOARD, null, -1, 0);
                }
                // Two low chips per spot sit 0.05 up and barely rise, living 14 ticks.
                for (int c = 0; c < 2; c++) spawn("deepslate_chip", spot.add((r.nextDouble() - 0.5) * 0.4, 0.05, (r.nextDouble() - 0.5) * 0.4),
                        new Vec3(0, 0.01, 0), 0.08f + r.nextFloat() * 0.05f, 14, BOMB, NONE, Mode.BILLBOARD, null, -1, 0);
            }
        }
    }
}
