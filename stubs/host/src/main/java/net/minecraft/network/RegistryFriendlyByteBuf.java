// Stand-in for Minecraft's RegistryFriendlyByteBuf (the game isn't available here): the buffer payload codecs use.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The game's constructor takes a ByteBuf and a RegistryAccess, while this one takes nothing.
     */
    public RegistryFriendlyByteBuf() {}
}
