// Stand-in for Weapon Arts' ManaPools (the add-on isn't available here): a per-player mana pool that holds, spends and restores.
package com.bk.arts.mana;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ManaPools {
    /** Every player's cap; a new pool starts full. */
    public static final float MAX_MANA = 100.0F;
    private static final Map<UUID, Float> POOLS = new ConcurrentHashMap<>();

    private ManaPools() {
    }

    /** Spends the amount when the pool holds at least that much; otherwise changes nothing. */
    public static boolean tryConsume(ServerPlayer player, float amount) {
        if (!Float.isFinite(amount)) return false;
        if (amount <= 0.0F) return true;
        boolean[] paid = {false};
        POOLS.compute(player.getUUID(), (id, held) -> {
            float current = held == null ? maxMana(player) : held;
            if (current < amount) return current;
            paid[0] = true;
            return current - amount;
        });
        return paid[0];
    }

    public static float mana(ServerPlayer player) {
        return POOLS.computeIfAbsent(player.getUUID(), id -> maxMana(player));
    }

    public static float maxMana(Player player) {
        return MAX_MANA;
    }

    /** Adds the amount, capped at the maximum. */
    public static void restore(ServerPlayer player, float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F) return;
        float max = maxMana(player);
        POOLS.compute(player.getUUID(), (id, held) -> Math.min(max, (held == null ? max : held) + amount));
    }
}
