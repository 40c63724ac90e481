// Stand-in for Iron's Spellbooks' ClientMagicData (the add-on isn't available here): the client's view of casts and of its own mana.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ClientMagicData {
    private static final Map<UUID, SyncedSpellData> SYNCED = new ConcurrentHashMap<>();
    private static float playerMana;

    private ClientMagicData() {
    }

    /** What the client was told of the entity's cast (not casting until told otherwise). */
    public static SyncedSpellData getSyncedSpellData(LivingEntity entity) {
        return synced(entity.getUUID());
    }

    public static SyncedSpellData synced(UUID id) {
        return SYNCED.computeIfAbsent(id, key -> new SyncedSpellData());
    }

    /** Whether the local player is casting. */
    public static boolean isCasting() {
        Player player = Minecraft.getInstance().player;
        return player != null && synced(player.getUUID()).isCasting();
    }

    public static String getCastingSpellId() {
        Player player = Minecraft.getInstance().player;
        return player == null ? "" : synced(player.getUUID()).getCastingSpellId();
    }

    public static CastType getCastType() {
        return isCasting() ? SpellRegistry.getSpell(getCastingSpellId()).getCastType() : CastType.NONE;
    }

    /** The local player's mana as last synced by the server. */
    public static float getPlayerMana() {
        return playerMana;
    }

    public static void setPlayerMana(float mana) {
        playerMana = mana;
    }
}
