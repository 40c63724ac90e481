// Stand-in for Weapon Arts' WeaponArts (the add-on isn't available here): records every art input it receives.
package com.bk.arts.art;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class WeaponArts {
    private static final List<Received> RECEIVED = new ArrayList<>();

    private WeaponArts() {
    }

    /** One input as received: who sent it, which input, at what game time, and the art it was for. */
    public record Received(UUID player, ArtInput input, long gameTime, String art) {
    }

    public static void input(ServerPlayer player, ArtInput input) {
        synchronized (RECEIVED) {
            RECEIVED.add(new Received(player.getUUID(), input,
                    player.level().getGameTime(), artOf(player)));
        }
    }

    /** Every input received so far, oldest first. */
    public static List<Received> received() {
        synchronized (RECEIVED) {
            return List.copyOf(RECEIVED);
        }
    }

    /** The art of the held weapon (named after the item), or null with an empty main hand. */
    public static String artOf(LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        if (main.isEmpty()) return null;
        return "bks_weapon_arts:" + BuiltInRegistries.ITEM.getKey(main.getItem()).getPath();
    }
}
