// Stand-in for Minecraft's HolderLookup (the game isn't available here): only the Provider type the mod names.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
