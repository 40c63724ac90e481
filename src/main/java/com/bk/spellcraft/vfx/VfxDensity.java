package com.bk.spellcraft.vfx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side particle send budget. Scales particle counts by {@code DENSITY},
 * keeps count-zero velocity pushes as they are and never reduces a positive
 * count below one.
 */
public final class VfxDensity {
    /** Fraction of requested particles that are actually sent. */
    public static final double DENSITY = 0.35;
    private VfxDensity() {}

    /** Extra scale applied on top of {@code DENSITY}; 1.0 = full. */
    private static double effectFactor = 1.0;

    /** Runs {@code action} with particle counts additionally scaled by
     *  {@code factor}; the previous factor is restored afterwards, also when nested. */
    public static void withFactor(double factor, Runnable action) {
        double before = effectFactor;
        effectFactor = factor;
        // The finally block restores the factor even if the action throws, which keeps nested
        // calls correct.
        try { action.run(); } finally { effectFactor = before; }
    }

    public static int scale(ServerLevel level, int count) {
        // Counts of 0 and 1 pass unchanged, and so do negative counts. Example: 10 gives
        // round(3.5) = 4, and 2 gives round(0.7) = 1. A factor of 0 still yields 1.
        if (count <= 1) return count;
        return Math.max(1, (int) Math.round(count * DENSITY * effectFactor));
    }

    public static <T extends ParticleOptions> void send(ServerLevel level,
            T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        if (level == null) return;
        // With count 0, vanilla treats dx/dy/dz as the velocity of one particle, so it is sent
        // unscaled.
        if (count == 0) level.sendParticles(type, x, y, z, 0, dx, dy, dz, speed);
        else {
            int n = scale(level, count);
            // Filters out negative counts, which scale() returns unchanged.
            if (n > 0) level.sendParticles(type, x, y, z, n, dx, dy, dz, speed);
        }
    }

    /** Like {@code send}, but forces delivery to every player in the level
     *  regardless of distance. */
    public static <T extends ParticleOptions> void sendForced(ServerLevel level,
            T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        if (level == null) return;
        int n = count;
        // Count 0 keeps its velocity meaning and is forwarded as is.
        if (count != 0) {
            n = scale(level, count);
            if (n <= 0) return;
        }
        for (ServerPlayer viewer : level.players()) {
            // The force flag is set for every player in the level.
            level.sendParticles(viewer, type, true, x, y, z, n, dx, dy, dz, speed);
        }
    }

    /** Sends a single particle moving along {@code velocity}; with a count of
     *  zero the offsets are used as its direction. */
    public static <T extends ParticleOptions> void aim(ServerLevel level, T type,
            Vec3 at, Vec3 velocity) {
        // The speed of 1.0 multiplies the given velocity, so the vector is used at its own length.
        sendForced(level, type, at.x, at.y, at.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }
}
