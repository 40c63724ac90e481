// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game isn't available here): a player's connection;
// every payload channel the mod registers is open on it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    /**
     * Always true here; NeoForge checks the channels this connection negotiated.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
}
