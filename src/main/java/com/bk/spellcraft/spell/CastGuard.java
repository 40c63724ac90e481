package com.bk.spellcraft.spell;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;
import com.bk.spellcraft.gameasset.SourceLocomotion;
import com.bk.spellcraft.memory.HandSockets;
import com.bk.spellcraft.staff.SocketModifier;
import com.bk.spellcraft.staff.StaffSockets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Shared test whether a player's swing is blocked because the player is casting or
 * the held item would cast instead.
 */
public final class CastGuard {
    private CastGuard() {
    }

    /**
     * Null patch or player never blocks. Casting-state checks come first, so they block whatever
     * is held.
     */
    public static boolean blocks(PlayerPatch<?> patch) {
        if (patch == null || patch.getOriginal() == null) {
            return false;
        }
        Player player = patch.getOriginal();
        if (CastingMode.automatic(player)) {
            return true;
        }
        if (IronCastingAnimations.busy(player)) {
            return true;
        }
        if (patch.getEntityState().getState(SourceLocomotion.CASTING)) {
            return true;
        }
        // Server side, a cast held, charging, pending or streaming also blocks the swing.
        if (player instanceof ServerPlayer server
                && (SourceCasting.active(server)
                        || ChargeTracker.charging(server)
                        || CastRelease.pending(server)
                        || StreamChannel.active(server))) {
            return true;
        }
        // Only manual casting with a free off hand can turn a swing into a cast.
        if (!CastingMode.enabled(player) || !PhantomGrip.free(player.getOffhandItem())) {
            return false;
        }
        ItemStack main = player.getMainHandItem();
        boolean modifier = SocketModifier.down(player);
        // A socketed staff with a melee spell swings normally unless the modifier is held.
        if (!modifier && StaffSockets.hasSockets(main)
                && StaffSockets.meleeSpell(main) != null) {
            return false;
        }
        // The modifier picks socket 4, otherwise socket 2; the held item must accept that socket.
        int socket = modifier ? 4 : 2;
        if (!HandSockets.acceptsSocket(main, socket)) {
            return false;
        }
        // A socketed staff reads its own binding; any other item reads the player's hand sockets.
        Spell spell = StaffSockets.hasSockets(main)
                ? StaffSockets.spell(main, socket)
                : HandSockets.spell(player, socket);
        // A staff blocks for any bound spell; hand sockets only for non-melee spells.
        return spell != null && (StaffSockets.hasSockets(main)
                || spell.kind() != Spell.Kind.MELEE);
    }
}
