/*
 * Describes the line a surge's beads trace: how far the head leads the centre, how long the line
 * is for counting beads, and each bead's offset along a forward-bowed arc.
 */
package com.bk.spellcraft.vfx.entity;

import net.minecraft.world.phys.Vec3;

/**
 * The shape a surge draws with its beads. Synced by ordinal; NONE (0) is the default and draws
 * nothing.
 */
public enum SurgeShape {
    NONE,
    /** An arc of radius R around the surge's centre, bowed forward, spanning {@code span} radians. */
    CRESCENT;

    private static final SurgeShape[] VALUES = values();

    /** Out-of-range ordinals fall back to NONE. */
    public static SurgeShape byOrdinal(int o) {
        return o >= 0 && o < VALUES.length ? VALUES[o] : NONE;
    }

    /** How far ahead of the centre the head sits: the crescent's apex is at its radius. */
    public double lead(float radius) {
        // A crescent's apex sits a full radius ahead, matching beadAt at t = 0; NONE has no lead.
        return this == CRESCENT ? radius : 0;
    }

    /** Length of the drawn line, which sets the bead count. */
    public double drawnLength(double R, double span) {
        // This is the arc length: R 2 with span 1.35 gives 2.7, and NONE gives 0.
        return this == CRESCENT ? R * span : 0;
    }

    /**
     * Offset from the centre of the bead at {@code t} (-1 one tip, 0 the apex, 1 the other tip).
     * The arc lies in the plane of {@code fwd} and {@code sweep}; {@code perp} is that plane's
     * normal and takes no part in a flat arc.
     */
    public Vec3 beadAt(double t, Vec3 sweep, Vec3 fwd, Vec3 perp, double R, double span) {
        if (this != CRESCENT) return Vec3.ZERO;
        // With span 1.35 the tips sit 0.675 rad to either side of the apex.
        double a = t * span * 0.5;
        // At t = 0 the bead sits R along fwd. At t = 1 with span 1.35 it sits R·cos 0.675 along
        // fwd and R·sin 0.675 along sweep.
        return fwd.scale(R * Math.cos(a)).add(sweep.scale(R * Math.sin(a)));
    }
}
