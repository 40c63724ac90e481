// Stand-in for Minecraft's PlayerList (the game isn't available here): the logged-in players, joining, leaving and
// respawning them (posting NeoForge's log-in, log-out, clone and respawn events as the game does), saving a leaving
// player's data and inventory and loading them when it joins again.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The world's saved player data, by UUID: what save wrote when the player left. */
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    /** The saved inventories, slot by slot (the stand-in's item stacks have no NBT form, so copies are kept). */
    private final Map<UUID, List<ItemStack>> inventories = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    @Nullable public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** Host hook: logs a player in: loads its saved data, gives it a connection, adds it to its level, posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        if (player.connection == null) player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Host hook: logs a player out: posts PlayerLoggedOutEvent, saves it, then takes it out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * Host hook: replaces a (dead) player with a new entity of the same UUID at the level's origin: copies its state
     * (attachments; everything when keepEverything), posts PlayerEvent.Clone and PlayerRespawnEvent, returns it.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, old.serverLevel(), old.getUUID(), old.getScoreboardName());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepEverything);
        AttachmentType.copyAttachments(old, fresh, !keepEverything, HolderLookup.Provider.EMPTY);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        // Always the origin here; the game places the new player at its respawn point or the world
        // spawn.
        fresh.moveTo(0, 0, 0);
        players.add(fresh);
        fresh.serverLevel().addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    /** What the game saves of a player: its inventory and selected slot, and where the mod keeps its own, its NeoForge persistent data and attachments. */
    private void save(ServerPlayer player) {
        // Kept in these maps only, so it lasts as long as this object; the game writes the
        // player's saved data to the world's playerdata folder.
        CompoundTag tag = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) items.add(player.getInventory().getItem(i).copy());
        inventories.put(player.getUUID(), items);
        tag.putInt("SelectedItemSlot", player.getInventory().selected);
        tag.put("NeoForgeData", player.getPersistentData().copy());
        tag.put("neoforge:attachments", AttachmentType.serializeAttachments(player, HolderLookup.Provider.EMPTY));
        playerData.put(player.getUUID(), tag);
    }

    private void load(ServerPlayer player) {
        CompoundTag tag = playerData.get(player.getUUID());
        if (tag == null) return;
        CompoundTag data = tag.getCompound("NeoForgeData");
        for (String key : data.getAllKeys()) player.getPersistentData().put(key, data.get(key).copy());
        AttachmentType.deserializeAttachments(player, HolderLookup.Provider.EMPTY, tag.getCompound("neoforge:attachments"));
        List<ItemStack> items = inventories.get(player.getUUID());
        for (int i = 0; i < items.size(); i++) player.getInventory().setItem(i, items.get(i).copy());
        player.getInventory().selected = tag.getInt("SelectedItemSlot");
    }
}
