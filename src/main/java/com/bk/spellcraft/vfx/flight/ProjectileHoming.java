package com.bk.spellcraft.vfx.flight;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Soft-lock homing helpers for ranged projectiles. */
public final class ProjectileHoming {
    private ProjectileHoming() {}

    // Slop added around a target's box when aiming.
    private static final double AIM_SLOP_FLOOR = 0.35;

    /** Soft-lock turn fraction for a ranged row; 0 for paths that do not home. Rows
     *  without a preset value use their "homing" field, clamped to 0..0.25. */
    public static double turn(PageSpells.Row r) {
        String path = r.path();
        // Only the line, stream, lob, ground and hover paths home. Any other path returns 0 before
        // the presets or the homing field are read.
        if (!path.equals("line") && !path.equals("stream") && !path.equals("lob") && !path.equals("ground") && !path.equals("hover")) return 0.0;
        double t = switch (r.key) {
            case "ruin" -> 0.18;
            case "stars", "shower" -> 0.14;
            case "spiral" -> 0.100;
            case "pebble", "great", "lorettas_greatbow" -> 0.075;
            case "swift", "cometshard", "comet", "nightshard", "nightcomet" -> 0.055;
            case "sling" -> 0.035;
            case "giants", "haima" -> 0.025;
            case "barrage", "torrent" -> 0.025;
            case "glintarc", "burst", "shatter", "flamefall" -> 0.015;
            default -> 0.0;
        };
        // This fallback is used only when no preset key matched: 0.06 per homing card. For
        // example, 3 gives 0.18, 5 gives 0.30 which is clamped to 0.25, and a negative value gives
        // 0.
        if (t == 0.0) {
            double cards = r.f("homing", 0f);
            t = Math.max(0.0, Math.min(0.25, 0.06 * cards));
        }
        return t;
    }

    /** Squared distance from @p from to where the {@code from→to} line enters @p box
     *  (inflated by {@link #AIM_SLOP_FLOOR}); 0 if @p from is already inside, INFINITY
     *  if the line misses the box. */
    public static double aimDistance(Vec3 from, Vec3 to, AABB box) {
        // Inflating by 0.35 on every side makes the box 0.7 wider along each axis.
        AABB b = box.inflate(AIM_SLOP_FLOOR);
        if (b.contains(from)) return 0.0;            // the origin sits inside the box.
        return b.clip(from, to)
                .map(from::distanceToSqr)
                .orElse(Double.POSITIVE_INFINITY);
    }

    /** Steer {@code velocity} toward {@code toTarget} by @p turn: blend the unit directions
     *  and restore the same speed, so the projectile curves onto the target without
     *  accelerating. Targets behind the projectile are ignored. */
    public static Vec3 steer(Vec3 velocity, Vec3 toTarget, double turn) {
        double speed = velocity.length();
        if (speed < 1e-6 || toTarget.lengthSqr() < 1e-8) return velocity;
        // A target level with or behind the heading (dot ≤ 0) is ignored, as is a NaN or
        // non-positive turn, and velocity is returned unchanged.
        if (velocity.dot(toTarget) <= 0.0 || !Double.isFinite(turn) || turn <= 0.0) return velocity;
        double t = Math.min(0.25, turn);             // blend fraction, capped at 0.25.
        Vec3 nv = velocity.normalize();
        Vec3 nt = toTarget.normalize();
        // Example: heading +x, target +y, t = 0.25. The blend (0.75, 0.25) normalized is about
        // (0.949, 0.316), a turn of about 18.4° per call at unchanged speed.
        return nv.scale(1.0 - t).add(nt.scale(t)).normalize().scale(speed);
    }
}
