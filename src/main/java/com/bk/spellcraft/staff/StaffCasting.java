package com.bk.spellcraft.staff;

import com.bk.spellcraft.memory.HandSockets;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellControl;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side socket input: casts the spell in a socket on press and releases
 * it on release, each socket on its own channel.
 */
public final class StaffCasting {

    /** Offset added to a socket number to get its cast channel. */
    public static final int CHANNEL_BASE = 100;

    private StaffCasting() {}

    /**
     * Sockets 1 to 4 map to channels 101 to 104.
     */
    public static int channelOf(int socket) {
        return CHANNEL_BASE + socket;
    }

    public static void input(ServerPlayer player, int socket, boolean pressed) {
        // Out-of-range sockets are ignored, and that includes releases.
        if (socket < 1 || socket > 4) return;
        ItemStack main = StaffSockets.castingStack(player);
        // A release skips the casting-mode, hand and spell checks. This lets a held cast end even
        // after those conditions change.
        if (!pressed) {
            SpellControl.releaseFrom(player, channelOf(socket));
            return;
        }
        // A socketed casting stack supplies the spells; otherwise the hand does.
        boolean staff = StaffSockets.hasSockets(main);

        if (!CastingMode.enabled(player)) return;
        if (!HandSockets.acceptsSocket(player.getMainHandItem(), socket)) return;
        if (StaffSockets.needsFreeLeftHand(socket) && !StaffSockets.canUseRightClick(player)) {
            player.displayClientMessage(Component.literal("That socket needs your left hand free."), true);
            return;
        }

        // A socketed casting stack supplies the spell, or the hand sockets do when it has none.
        Spell spell = staff ? StaffSockets.spell(main, socket)
                            : HandSockets.spell(player, socket);
        // An empty or unfilled socket returns without a message.
        if (spell == null) {
            // Only a filled socket with an unknown spell is reported.
            if (staff && StaffSockets.filled(main, socket)) player.displayClientMessage(
                    Component.literal("Unknown spell in socket " + socket + "."), true);
            return;
        }
        // Melee spells need a staff, and are not cast from socket 1.
        if (spell.kind() == Spell.Kind.MELEE) {
            if (!staff) {
                player.displayClientMessage(Component.literal(spell.displayName()
                        + " needs a staff to be conjured from."), true);
                return;
            }
            // A melee spell in socket 1 is dropped without a message.
            if (socket == 1) return;
        }
        SpellControl.castSpell(player, spell, channelOf(socket));
    }
}
