/*
 * Two beam weights, read back from a synced integer through byId.
 */
package com.bk.spellcraft.vfx.entity;

/** How heavy a beam draws. Synced by ordinal; RAY (0) is the default. */
public enum BeamStyle {
    RAY,
    /** Wider muzzle and end clusters and a stronger crossing ribbon. */
    TORRENT;

    /**
     * Cached once, so byId does not copy values() on every call.
     */
    private static final BeamStyle[] VALUES = values();

    /** Out-of-range ids fall back to RAY. */
    public static BeamStyle byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : RAY;
    }
}
