package com.bk.spellcraft.vfx.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Where an art's projectile leaves from.
 *
 * <p>By default that is a point in front of the caster at roughly waist height, along the yaw
 * from {@link AimLock}. Callers can force a different origin, and a pitch offset, for the duration
 * of a body of code with {@link #castFrom}.</p>
 */
public final class ArtOrigin {
    /** Distance out in front of the caster. */
    public static final double FORWARD = 1.8;

    /** Fraction of eye height used for the release point. */
    public static final double HEIGHT = 0.82;

    /** Spawn point to force, or {@code null}. */
    private static final ThreadLocal<Vec3> OVERRIDE = new ThreadLocal<>();

    /** Pitch offset of the cast underway, or {@code null}. */
    private static final ThreadLocal<Float> PITCH_BIAS = new ThreadLocal<>();

    /** The pitch offset of the cast underway, or {@code 0} if none is set. */
    public static float currentPitch() {
        // Unboxing is guarded: with no bias set, this returns 0 rather than failing on null.
        var bias = PITCH_BIAS.get();
        return bias == null ? 0 : bias;
    }

    /**
     * Run {@code body} with every emitter spawning from {@code origin}, restoring the previous
     * override afterwards.
     */
    public static void castFrom(Vec3 origin, Runnable body) {
        // Saving the previous value lets castFrom calls nest, with the inner override ending back
        // at the outer one.
        var previous = OVERRIDE.get();
        OVERRIDE.set(origin);
        try {
            body.run();
        } finally {
            if (previous == null) {
                // Removed rather than set to null, so the thread keeps no entry once the outermost
                // call returns.
                OVERRIDE.remove();
            } else {
                OVERRIDE.set(previous);
            }
        }
    }

    /**
     * {@link #castFrom} with a pitch offset that {@link #currentPitch} reports while {@code body}
     * runs, restoring the previous offset afterwards.
     *
     * @param offset the cast's pitch offset
     */
    public static void castFrom(Vec3 origin, float offset, Runnable body) {
        var previous = PITCH_BIAS.get();
        PITCH_BIAS.set(offset);
        try {
            // The pitch is set outside the origin override, so both are restored even if body
            // throws.
            castFrom(origin, body);
        } finally {
            if (previous == null) {
                PITCH_BIAS.remove();
            } else {
                PITCH_BIAS.set(previous);
            }
        }
    }

    /** The forced spawn point, or {@code null}. */
    public static Vec3 current() {
        return OVERRIDE.get();
    }

    /** The arc's release point for this caster, in world space. */
    public static Vec3 blade(LivingEntity caster) {
        // Only this overload honours the forced origin; the three-argument form always computes
        // from the caster.
        var forced = OVERRIDE.get();
        if (forced != null) {
            return forced;
        }

        return blade(caster, FORWARD, 0);
    }

    /**
     * {@link #blade} with a custom distance in front of the caster and a vertical drop below the
     * default release height.
     */
    public static Vec3 blade(LivingEntity caster, double forward, double drop) {
        double yaw = Math.toRadians(AimLock.yawOr(caster));
        var position = caster.position();
        // Yaw 0 points along +z and yaw 90 along -x. With forward 1.8 and yaw 90, x moves by -1.8
        // and z is unchanged.
        double x = position.x - Math.sin(yaw) * forward;
        double z = position.z + Math.cos(yaw) * forward;
        // An eye height of 1.62 gives a release point about 1.33 above the feet, lowered further
        // by drop.
        double y = position.y + (caster.getEyeHeight() * HEIGHT - drop);
        return new Vec3(x, y, z);
    }

    /** A point at the caster's feet height, {@link #FORWARD} blocks in front of them. */
    public static Vec3 ground(LivingEntity caster) {
        double yaw = Math.toRadians(AimLock.yawOr(caster));
        double x = caster.getX() - Math.sin(yaw) * FORWARD;
        double z = caster.getZ() + Math.cos(yaw) * FORWARD;
        return new Vec3(x, caster.getY(), z);
    }

    private ArtOrigin() { }
}
