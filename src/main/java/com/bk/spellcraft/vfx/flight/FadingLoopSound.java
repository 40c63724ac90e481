package com.bk.spellcraft.vfx.flight;

import java.util.function.BooleanSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A looping charge sound. {@code tick()} queries {@code active} and starts the fade itself once
 *  it turns false; the fade then runs {@link #RELEASE_TICKS} ticks before the sound stops. When
 *  {@code validWorld} turns false the sound stops at once. Client-only. */
public abstract class FadingLoopSound extends AbstractTickableSoundInstance {

    /** Ticks the release fade takes before the sound stops. */
    public static final int RELEASE_TICKS = 8;

    public static final float CHARGE_VOLUME = 0.50f;

    private final BooleanSupplier active;
    private final BooleanSupplier validWorld;
    /** -1 while the charge is still held; otherwise the tick count since release (drives the fade). */
    private int releaseTicks = -1;
    /**
     * This is the volume captured by finish(), so the fade starts where the sound was instead of
     * jumping.
     */
    private float releaseVolume;
    /** Per-school level correction, keyed off the sound id's path. */
    private final float schoolVolume;

    protected FadingLoopSound(SoundEvent event, SoundSource source, BooleanSupplier active,
            BooleanSupplier validWorld) {
        super(event, source, SoundInstance.createUnseededRandom());
        String path = event.getLocation().getPath();
        // Fire gets the full 0.50, glintstone gets 0.50 × 0.18 = 0.09, and any other path gets
        // 0.25.
        this.schoolVolume = path.equals("reviewed.charge.fire")
                ? CHARGE_VOLUME
                : path.equals("reviewed.charge.glintstone")
                    ? (CHARGE_VOLUME * 0.18f) : (CHARGE_VOLUME * 0.5f);
        this.active = active;
        this.validWorld = validWorld;
        this.looping = true;
        this.delay = 0;
    }

    /** Start the fade-out (idempotent) — the sound stops on its own {@link #RELEASE_TICKS} later. */
    public final void finish() {
        if (releaseTicks >= 0) return;
        releaseVolume = volume;
        releaseTicks = 0;
    }

    @Override
    public float getVolume() {
        // The school factor multiplies the volume on every query, so the fade scales it too.
        return super.getVolume() * schoolVolume;
    }

    /** How far the release fade has gone: -1 = not released, 1 = faded out. */
    public final float releaseProgress() {
        // This returns 0 between finish() and the next tick, because the counter only advances in
        // tick().
        return releaseTicks < 0 ? -1f : Math.min(1f, releaseTicks / (float) RELEASE_TICKS);
    }

    /** Moves the sound; called at the start of every tick. Does nothing by default. */
    protected void updatePosition() {
    }

    @Override
    public final void tick() {
        updatePosition();
        // The world check comes before the active check, so an invalid world stops the sound at
        // once with no fade.
        if (!validWorld.getAsBoolean()) {
            stop();
            return;
        }
        // finish() ignores repeat calls, so calling it on every inactive tick does not restart the
        // fade.
        if (!active.getAsBoolean()) finish();

        if (releaseTicks >= 0) {
            // The pre-increment makes the first fade tick p = 1/8. At p = 0.5 the smoothstep
            // leaves half the release volume, and at tick 8 it reaches zero and the sound stops.
            float p = Math.min(1f, ++releaseTicks / (float) RELEASE_TICKS);
            // Smoothstep fade from the volume held at release down to zero.
            volume = releaseVolume * (1f - p * p * (3f - 2f * p));
            if (releaseTicks >= RELEASE_TICKS) stop();
        }
    }
}
