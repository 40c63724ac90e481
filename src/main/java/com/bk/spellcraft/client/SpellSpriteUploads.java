/*
 * Wraps animated sprite tickers so each tickAndUpload runs inside a SpellUploadGate animation
 * tick. Visibility marks and upload checks are passed on to the gate, which alone decides
 * suppression. When diagnostics are on, the static counters tally these calls. tickFinished logs
 * them and resets them, and snapshot copies their current values.
 */
package com.bk.spellcraft.client;

import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.texture.SpriteTicker;

import org.slf4j.Logger;

/**
 * Suppresses animated sprite uploads for Spellcraft textures that have not been
 * drawn recently, with optional aggregate diagnostics.
 */
public final class SpellSpriteUploads {
    /** System property switch for upload culling; on by default. */
    public static final boolean ENABLED =
        Boolean.parseBoolean(System.getProperty("bks_spellcraft.spellSpriteUploadCulling", "true"));
    /** Opt-in aggregate logging, reported at most every 30 seconds. */
    public static final boolean DIAGNOSTICS =
        Boolean.getBoolean("bks_spellcraft.spellSpriteUploadDiagnostics");
    /**
     * Tracking is needed when culling or diagnostics is on; it is false only when both are off.
     */
    public static final boolean TRACK_USAGE = ENABLED || DIAGNOSTICS;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * These counters cover one report window and are zeroed after each log line; liveTickers is
     * not reset.
     */
    private static long ticks, attempts, suppressed, visibleMarks;
    private static long reportStart = System.nanoTime();
    private static int liveTickers;

    private SpellSpriteUploads() {}

    /** Wraps a sprite ticker so its animation ticks are tracked by the gate. */
    public static SpriteTicker wrap(SpellUploadGate gate, SpriteTicker delegate) {
        // liveTickers changes only under DIAGNOSTICS, so this increment is matched by the
        // decrement in close.
        if (DIAGNOSTICS) ++liveTickers;
        return new TrackedTicker(gate, delegate);
    }

    public static void markVisible(SpellUploadGate gate) {
        gate.markVisible();
        if (DIAGNOSTICS) ++visibleMarks;
    }

    public static boolean suppressUpload(SpellUploadGate gate) {
        boolean result = gate.suppressUpload();
        // Only checks made during an animation tick are counted, since the gate never suppresses
        // outside one.
        if (DIAGNOSTICS && gate.insideAnimationTick()) {
            ++attempts;
            if (result) ++suppressed;
        }
        return result;
    }

    public static Snapshot snapshot() {
        return new Snapshot(ENABLED, liveTickers, ticks, attempts, suppressed, visibleMarks);
    }

    public record Snapshot(boolean enabled, int liveTickers, long ticks, long uploadAttempts,
        long suppressedUploads, long visibleMarks) {}

    private static void tickFinished() {
        if (!DIAGNOSTICS) return;
        // The clock is read only when ticks reaches a multiple of 1024 (the low ten bits are
        // zero), e.g. at 1024 and 2048.
        if ((++ticks & 1023L) != 0L) return;
        long now = System.nanoTime();
        // Even at such a tick, nothing is logged until 30 seconds have passed since the last
        // report.
        if (now - reportStart < REPORT_INTERVAL_NANOS) return;
        LOGGER.info("SPELLCRAFT_SPRITE_UPLOADS enabled={} liveTickers={} elapsedMs={} ticks={} "
                + "attempts={} suppressed={} drawnQuadMarks={}", ENABLED, liveTickers,
            (now - reportStart) / 1_000_000L, ticks, attempts, suppressed, visibleMarks);
        reportStart = now;
        attempts = suppressed = visibleMarks = ticks = 0L;
    }

    private static final class TrackedTicker implements SpriteTicker {
        private final SpellUploadGate gate;
        private final SpriteTicker delegate;
        private boolean closed;

        private TrackedTicker(SpellUploadGate gate, SpriteTicker delegate) {
            this.gate = gate;
            this.delegate = delegate;
        }

        @Override
        public void tickAndUpload(int frameX, int frameY) {
            // The begin/end pair brackets the delegate. The end runs in finally so a throwing
            // delegate cannot leave the gate's depth above zero, where later uploads would be
            // judged as inside a tick.
            gate.beginAnimationTick();
            try {
                delegate.tickAndUpload(frameX, frameY);
            } finally {
                gate.endAnimationTick();
                tickFinished();
            }
        }

        @Override
        public void close() {
            // The closed flag makes close run once, so liveTickers drops only once per ticker.
            if (closed) return;
            closed = true;
            try {
                delegate.close();
            } finally {
                if (DIAGNOSTICS) --liveTickers;
            }
        }
    }
}
