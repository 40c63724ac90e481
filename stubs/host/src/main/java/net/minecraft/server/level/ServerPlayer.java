// Stand-in for Minecraft's ServerPlayer (the game isn't available here): the server's player with its server,
// level and connection.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /** Host hook: travel through a portal: out of this level, into the destination, then PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel destination) {
        serverLevel().removeImmediately(this);
        destination.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }
    @Override public MinecraftServer getServer() { return server; }
    /** The command source of this player (its permission level, output to its chat). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this, getPermissionLevel()); }

    /** Takes over the old player's game mode and permission, and on a return from the End (keepEverything) its inventory too. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        setGameMode(old.gameMode());
        setPermissionLevel(old.getPermissionLevel());
        // Food, experience and the keepInventory game rule are not handled here, unlike the game's
        // restoreFrom.
        if (keepEverything) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i).copy());
            getInventory().selected = old.getInventory().selected;
            setHealth(old.getHealth());
        }
    }
}
