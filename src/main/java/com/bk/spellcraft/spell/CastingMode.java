/*
 * Decides whether a player's spell casting mode is on, and keeps a server-side set of players who
 * switched it on by hand. The mode counts as on only for a living, non-spectator player in Epic
 * Fight battle mode who either holds a staff-tagged item or has the manual flag. toggle flips that
 * flag, drops pending casting work when the result is off, holds or ends the phantom grip, and
 * pushes the flag to the client. The per-tick handler re-checks every server player, so losing the
 * staff or leaving battle mode cancels charges and streams on the next tick. Login and respawn
 * reset the flag, and logout discards it.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.client.ClientSpellState;
import com.bk.spellcraft.network.CastingModeSyncPacket;
import com.bk.spellcraft.registry.SpellTags;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastingMode {
    /**
     * UUIDs of players whose manual toggle is on; only the logical server reads it, because manual
     * answers from ClientSpellState on the client.
     */
    private static final Set<UUID> MANUAL = new HashSet<>();
    private CastingMode() {}

    public static boolean automatic(Player player) {
        // A staff in either hand turns the mode on by itself, so while a staff is held the manual
        // flag has no effect on enabled.
        return player.getMainHandItem().is(SpellTags.STAVES)
                || player.getOffhandItem().is(SpellTags.STAVES);
    }

    public static boolean manual(Player player) {
        return player.level().isClientSide()
                ? ClientSpellState.castingMode()
                : MANUAL.contains(player.getUUID());
    }

    public static boolean battleMode(Player player) {
        // A player without an Epic Fight patch counts as not in battle mode.
        return EpicFightCapabilities.getPlayerPatchAsOptional(player)
                .map(patch -> patch.getPlayerMode() == PlayerPatch.PlayerMode.EPICFIGHT)
                .orElse(false);
    }

    public static boolean enabled(Player player) {
        // The null check must come first; battleMode is required even when a staff or the manual
        // flag would otherwise switch the mode on.
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && battleMode(player)
                && (automatic(player) || manual(player));
    }

    public static void toggle(ServerPlayer player) {
        // A refused toggle still syncs, so the client is sent the server's unchanged flag.
        if (!player.isAlive() || player.isSpectator() || !battleMode(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.bks_spellcraft.casting_mode.battle_required"), true);
            sync(player);
            return;
        }
        // remove returns false when the UUID was absent, and then it is added, so membership flips
        // in one step.
        if (!MANUAL.remove(player.getUUID())) MANUAL.add(player.getUUID());
        // Charges, buffered casts and streams are dropped only when the flip left the mode off;
        // with a staff in hand enabled stays true and nothing is cancelled.
        if (!enabled(player)) cancelPending(player);
        if (enabled(player)) PhantomGrip.holdMode(player); else PhantomGrip.endMode(player);
        sync(player);
        // With a staff held, the staff message wraps the on/off state of the manual flag; for
        // example, toggling on while holding a staff reports the flag as on even though the mode
        // was already on.
        player.displayClientMessage(automatic(player)
                ? Component.translatable("message.bks_spellcraft.casting_mode.staff",
                Component.translatable(manual(player)
                        ? "hud.bks_spellcraft.casting_mode.on"
                        : "hud.bks_spellcraft.casting_mode.off"))
                : Component.translatable(manual(player)
                ? "message.bks_spellcraft.casting_mode.on"
                : "message.bks_spellcraft.casting_mode.off"), true);
    }

    public static void sync(ServerPlayer player) {
        // Sends only the manual flag, not the result of enabled; the staff and battle mode checks
        // are left to each side.
        CastingModeSyncPacket.send(player, MANUAL.contains(player.getUUID()));
    }

    /**
     * Charge and stream are only cancelled when active; the release, the buffer and the stream's
     * pre-release state are cleared unconditionally.
     */
    private static void cancelPending(ServerPlayer player) {
        CastRelease.cancel(player);
        CastBuffer.clear(player);
        if (ChargeTracker.charging(player)) ChargeTracker.cancel(player);
        if (StreamChannel.busy(player)) StreamChannel.endNow(player);
        StreamChannel.clearPreRelease(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        // Runs before each player tick; on the server, an off mode cancels pending work every
        // tick, not just on the transition.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (enabled(player)) PhantomGrip.holdMode(player);
            else { cancelPending(player); PhantomGrip.endMode(player); }
        }
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Manual mode does not survive a relog; the sync tells the client the flag is off.
        if (event.getEntity() instanceof ServerPlayer p) { MANUAL.remove(p.getUUID()); sync(p); }
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Death also resets the manual flag.
        if (event.getEntity() instanceof ServerPlayer p) { MANUAL.remove(p.getUUID()); sync(p); }
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change keeps the flag and only re-sends it.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The UUID is removed for any player type; pending casting work is cancelled only for
        // server players.
        MANUAL.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) cancelPending(player);
    }
}
