package com.bk.spellcraft.staff;

import com.bk.spellcraft.client.StaffInput;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Whether a player holds the socket modifier key. On the server this is the
 * state the client last reported; on the client it is the keyboard reading.
 */
public final class SocketModifier {

    /**
     * Holds the players whose last report was "down". A player who has never reported reads as up.
     */
    private static final Set<UUID> DOWN = ConcurrentHashMap.newKeySet();

    private SocketModifier() {}

    public static boolean down(Player player) {
        if (player == null) return false;
        // On the client the keyboard is read and the set is ignored.
        if (player.level().isClientSide()) return ClientAccess.down();
        return DOWN.contains(player.getUUID());
    }

    /** Client truth read, isolated so the server never loads client-only classes. */
    private static final class ClientAccess {
        /**
         * Loaded only when the client branch above is reached.
         */
        static boolean down() {
            return StaffInput.modifierDown();
        }
    }

    /** Records the modifier state reported for a player on the server. */
    public static void set(Player player, boolean down) {
        if (down) DOWN.add(player.getUUID());
        else DOWN.remove(player.getUUID());
    }

    /**
     * Has the same effect as set(player, false).
     */
    public static void forget(Player player) {
        DOWN.remove(player.getUUID());
    }
}
