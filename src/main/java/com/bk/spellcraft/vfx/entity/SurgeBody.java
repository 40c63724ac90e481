/*
 * Selects whether a surge's head draws a flight marble; the choice is stored as a synced ordinal.
 */
package com.bk.spellcraft.vfx.entity;

/**
 * What a surge's head renders as. Synced by ordinal with NONE (0) as the default, so a surge only
 * draws a flight marble once {@code flight(spec)} has set MARBLE.
 */
public enum SurgeBody {
    NONE,
    MARBLE;

    /**
     * Cached once, so byOrdinal does not copy values() on every read.
     */
    private static final SurgeBody[] VALUES = values();

    /** Out-of-range ordinals fall back to NONE. */
    public static SurgeBody byOrdinal(int o) {
        return o >= 0 && o < VALUES.length ? VALUES[o] : NONE;
    }
}
