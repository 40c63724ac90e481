/*
 * Sends the Destined Death particle families on the server: each Piece names a family string that
 * FlightParticles resolves to a particle type. impact, groundRing, linger and trail compose motes
 * and direct sends into fixed patterns.
 */
package com.bk.spellcraft.vfx.effect;

import com.bk.spellcraft.vfx.VfxDensity;
import com.bk.spellcraft.vfx.flight.FlightParticles;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side sender for the Destined Death particle families.
 *
 * <p>Counts, spreads and speeds are clamped, and non-finite positions are ignored.</p>
 */
public final class DestinedDeathFx {
    private DestinedDeathFx() {
    }

    public enum Piece {
        FLAME("death_flame"),
        EMBER("death_ember"),
        SMOKE("death_smoke"),
        TRAIL("death_trail"),
        SLASH("death_slash"),
        CONTACT("death_contact"),
        RING("death_ring"),
        WISP("death_wisp");

        public final String family;

        Piece(String family) {
            this.family = family;
        }
    }

    public static SimpleParticleType particle(Piece piece) {
        return FlightParticles.type(piece.family);
    }

    public static void impact(ServerLevel level, Vec3 at) {
        // One contact mote with no spread or speed, then bursts of flame, ember and smoke around
        // it.
        motes(level, Piece.CONTACT, at, 1, 0.0, 0.0);
        motes(level, Piece.FLAME, at, 10, 0.25, 0.035);
        motes(level, Piece.EMBER, at, 16, 0.20, 0.11);
        motes(level, Piece.SMOKE, at, 6, 0.30, 0.015);
    }

    public static void groundRing(ServerLevel level, Vec3 surface) {
        // Raised 0.025 above the surface so the ring sits just over the ground.
        motes(level, Piece.RING, surface.add(0.0, 0.025, 0.0), 1, 0.0, 0.0);
    }

    public static void linger(ServerLevel level, Vec3 at, double radius) {
        // The radius becomes the spread, which motes clamps to 8.
        motes(level, Piece.WISP, at, 9, radius, 0.012);
        motes(level, Piece.SMOKE, at, 6, radius, 0.008);
        motes(level, Piece.EMBER, at, 8, radius, 0.025);
    }

    /** Alternating trail and flame motes along a segment of at most 16 blocks, at most 8 before density scaling. */
    public static void trail(ServerLevel level, Vec3 from, Vec3 to) {
        if (level == null || !finite(from) || !finite(to)) {
            return;
        }

        var delta = to.subtract(from);
        double distance = delta.length();
        if (distance > 16.0) {
            return;
        }

        // One mote per 0.2 blocks, clamped to 1–8 before density scaling; a 1-block segment gives
        // 5, anything over 1.6 blocks gives 8.
        int count = VfxDensity.scale(level, Math.max(1, Math.min(8, (int) Math.ceil(distance / 0.20))));
        for (int i = 0; i < count; i++) {
            // Points sit at segment midpoints, (i + 0.5)/count, so neither end is drawn exactly.
            var point = from.add(delta.scale((i + 0.5) / count));
            var piece = i % 2 == 0 ? Piece.TRAIL : Piece.FLAME;
            VfxDensity.send(level, particle(piece), point.x, point.y, point.z, 0, 0.0, 0.015, 0.0, 1.0);
        }
    }

    public static void motes(ServerLevel level, Piece piece, Vec3 at, int count, double spread, double speed) {
        if (level == null || piece == null || !finite(at) || count <= 0 || !Double.isFinite(spread) || !Double.isFinite(speed)) {
            return;
        }
        // Count is capped at 64, the one spread is applied to all three axes within 0–8, and speed
        // is held within 0–0.5.
        VfxDensity.send(level, particle(piece), at.x, at.y, at.z,
                Math.min(64, count),
                Math.max(0.0, Math.min(8.0, spread)),
                Math.max(0.0, Math.min(8.0, spread)),
                Math.max(0.0, Math.min(8.0, spread)),
                Math.max(0.0, Math.min(0.5, speed)));
    }

    private static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }
}
