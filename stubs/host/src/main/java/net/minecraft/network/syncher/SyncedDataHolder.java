// Stand-in for Minecraft's SyncedDataHolder (the game isn't available here): told when a synced value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /**
     * This is an empty default here, whereas the game's interface requires an implementation.
     */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
}
