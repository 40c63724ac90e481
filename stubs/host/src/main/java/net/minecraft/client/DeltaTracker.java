// Stand-in for Minecraft's DeltaTracker (the game isn't available here).
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** Whole ticks only: the host draws at tick boundaries. */
    DeltaTracker ONE = ignorePause -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
