/*
 * Keeps each player's built-in mana in an in-memory map keyed by UUID, mirrored into the player's
 * persistent data so the value outlives the cache across logout and player cloning. Every write
 * goes through set, which clamps the value to [0, max mana], updates both copies and sends a sync
 * packet only when the whole-number value changes. After a cache miss, the first mana read reloads
 * from persistent data; a player with no saved value starts at full mana. The event handlers
 * regenerate mana each tick, drop cache entries on clone and logout, and push an unconditional
 * sync on login, respawn and dimension change.
 */
package com.bk.spellcraft.mana;

import com.bk.spellcraft.network.OwnManaSyncPacket;
import com.bk.spellcraft.registry.SpellAttributes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Built-in mana pool for players. Persisted on the player's persistent data, capped by the
 * max mana attribute, regenerated every tick and synced to the client.
 */
public final class OwnManaStore {
    /**
     * Persistent-data key for the saved pool; onClone copies its value from the old player to the
     * new one.
     */
    private static final String NBT_KEY = "bks_spellcraft:mana";
    /** Mana regenerated per second. */
    private static final float REGEN_PER_SECOND = 2.0f;

    /**
     * Cache of current mana per player; a missing entry makes mana() reload from persistent data.
     */
    private static final Map<UUID, Float> MANA = new ConcurrentHashMap<>();

    private OwnManaStore() {
    }

    public static float mana(ServerPlayer player) {
        Float cached = MANA.get(player.getUUID());
        if (cached != null)
            return cached;
        // A player with no saved value starts at full mana.
        float initial = player.getPersistentData().contains(NBT_KEY)
                ? player.getPersistentData().getFloat(NBT_KEY)
                : maxMana(player);
        set(player, initial);
        // Reads back what set stored, which is the clamped value: a saved 80 with a max of 50
        // returns 50. The initial value is only a fallback.
        return MANA.getOrDefault(player.getUUID(), initial);
    }

    public static float maxMana(Player player) {
        return (float)player.getAttributeValue(SpellAttributes.MAX_MANA);
    }

    public static boolean tryConsume(ServerPlayer player, float amount) {
        float current = mana(player);
        // All or nothing: with 3 mana and a cost of 5, nothing is spent and false is returned.
        if (current < amount)
            return false;
        set(player, current - amount);
        return true;
    }

    public static void restore(ServerPlayer player, float amount) {
        set(player, mana(player) + amount);
    }

    private static void set(ServerPlayer player, float value) {
        // Clamps to [0, max], so a restore past the max simply fills the pool.
        float clamped = Math.max(0.0f, Math.min(maxMana(player), value));
        Float previous = MANA.put(player.getUUID(), clamped);
        player.getPersistentData().putFloat(NBT_KEY, clamped);
        // Syncs only when the integer part changes: 4.9 to 5.0 sends, but 5.0 to 5.1 does not. The
        // first write for a player always sends.
        if (previous == null || (int)previous.floatValue() != (int)clamped)
            OwnManaSyncPacket.send(player, clamped);
    }

    /** Regenerate a twentieth of the per-second amount every tick, and clamp to the max. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        float current = mana(player);
        // 2.0 / 20 gives 0.1 per tick, or 2 per second at 20 ticks, so a sync goes out about every
        // ten ticks while the pool refills. A pool above a lowered max is clamped down instead.
        if (current < maxMana(player))
            set(player, current + REGEN_PER_SECOND / 20.0f);
        else if (current > maxMana(player))
            set(player, maxMana(player));
    }

    /** Carry the pool over to the cloned player. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (event.getOriginal().getPersistentData().contains(NBT_KEY)) {
            float carried = event.getOriginal().getPersistentData().getFloat(NBT_KEY);
            // Dropping the cache entry makes the next mana() call read the carried value from the
            // new player's data and clamp it against the new player's max.
            MANA.remove(player.getUUID());
            player.getPersistentData().putFloat(NBT_KEY, carried);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends unconditionally, because set only sends when the integer part changes, and the
        // client needs a value at these points regardless.
        forceSync(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        forceSync(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forceSync(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the cache is cleared; persistent data keeps the value for the next login.
        MANA.remove(event.getEntity().getUUID());
    }

    private static void forceSync(Player entity) {
        if (entity instanceof ServerPlayer player)
            OwnManaSyncPacket.send(player, mana(player));
    }
}
