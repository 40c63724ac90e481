package com.bk.spellcraft.memory;

import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.staff.StaffSockets;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The casting hand's sockets. Socket N casts the spell in active slot N: I answers slot 1,
 * II slot 2, III slot 3, IV slot 4.
 */
public final class HandSockets {

    /** One socket per active slot the hand reads. */
    public static final int SOCKETS = 4;

    private HandSockets() {
    }

    /** The hand casts only while the main hand is empty. */
    public static boolean castingHand(ItemStack main) {
        return main.isEmpty();
    }

    /** The hand's sockets answer only while casting mode is enabled. */
    public static boolean socketed(Player player) {
        return CastingMode.enabled(player);
    }

    /** May this socket be used with {@code main}? Socket 1 needs a socketed staff or a free hand. */
    public static boolean acceptsSocket(ItemStack main, int socket) {
        // Spell books never take sockets.
        if (main.getItem() instanceof com.bk.spellcraft.item.SpellBookItem) {
            return false;
        }
        // The spell book check runs first, so a book refuses every socket even when the hand would
        // otherwise count as free.
        return acceptsSocket(StaffSockets.hasSockets(main),
                com.bk.spellcraft.spell.PhantomGrip.free(main), socket);
    }

    /** Pure rule: sockets 1 to 4 exist, and socket 1 needs a staff or a free hand. */
    static boolean acceptsSocket(boolean hasStaff, boolean phantom, int socket) {
        // Socket 1 is the only one gated on the main hand. For example, (false, false, 1) is
        // refused while (false, false, 2) is accepted, and 0 or 5 is always refused.
        return socket >= 1 && socket <= SOCKETS && (socket != 1 || hasStaff || phantom);
    }

    /**
     * The spell socket {@code n} casts: the spell in active slot {@code n}, read from the
     * client's state on the client and from the slot rules on the server.
     */
    public static String spellId(Player player, int socket) {
        // Sockets outside 1 to 4 answer with an empty id, which spell() turns into null.
        if (socket < 1 || socket > SOCKETS) return "";
        // The client reads its own synced copy of the active slots, while the server works them
        // out from the stored memory.
        java.util.List<String> active = player.level().isClientSide()
                ? com.bk.spellcraft.client.ClientSpellState.slots()
                : SlotRules.active(player, SpellMemoryCapability.of(player));
        // Socket N reads index N - 1. With only two active spells, socket 3 gets the empty id.
        return socket - 1 < active.size() ? active.get(socket - 1) : "";
    }

    public static com.bk.spellcraft.spell.Spell spell(Player player, int socket) {
        String id = spellId(player, socket);
        // An empty id means the socket casts nothing.
        return id.isEmpty() ? null : com.bk.spellcraft.spell.Spells.byId(id);
    }

    /**
     * The spell a socket answers: a socketed staff's own rune, otherwise the hand's slotted
     * spell for that socket.
     */
    public static com.bk.spellcraft.spell.Spell socketSpell(Player player, int socket) {
        if (!socketed(player)) return null; // casting mode is off

        // The staff is checked before the hand's slots, so a socketed staff with an empty socket
        // never falls back to the slotted spells.
        ItemStack main = StaffSockets.castingStack(player);
        // A socketed staff answers with the rune in its own socket, or with nothing at all.
        if (StaffSockets.hasSockets(main)) return StaffSockets.spell(main, socket);

        // Otherwise socket N casts active slot N.
        return spell(player, socket);
    }
}
