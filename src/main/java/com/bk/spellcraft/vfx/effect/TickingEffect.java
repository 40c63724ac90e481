package com.bk.spellcraft.vfx.effect;

/**
 * A server effect that {@link EffectTicker} advances once per tick.
 *
 * <p>The sense is the reverse of {@code Flight.Script.tick()}: here {@code true} means the effect
 * has finished and is removed.
 */
@FunctionalInterface
public interface TickingEffect {
    /** Runs one tick; returns true once the effect is done. */
    boolean tick();
}
