package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.spells.CarianBladeSpell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Keeps the latest spell press of a player armed for a short time and fires it on the
 * first server tick the player is able to cast. {@code HOLD_TICKS} is how long a press
 * stays armed.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastBuffer {
    /**
     * Static holder only; all state lives in the per-player map below.
     */
    private CastBuffer() {
    }

    /** How long a buffered press stays armed before it quietly expires. */
    private static final int HOLD_TICKS = 12;

    /**
     * One armed press per player. A newer press replaces the whole record, including its released
     * flag.
     */
    private static final class Pending {
        final Spell spell;
        final int channel;
        /** The game-time the armed press stops counting for. */
        final long expires;
        /** The press was released while armed, so the release follows once it fires. */
        boolean released;

        Pending(Spell spell, int channel, long expires) {
            this.spell = spell;
            this.channel = channel;
            this.expires = expires;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one armed press.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Store the latest confirmed press, replacing any armed one — only the newest
     * intent matters.
     */
    public static void hold(ServerPlayer player, Spell spell, int channel) {
        // Example: a press at game time 1000 expires at 1012; it is still armed on tick 1012 and
        // dropped on tick 1013.
        PENDING.put(player.getUUID(), new Pending(spell, channel, player.serverLevel().getGameTime() + HOLD_TICKS));
    }

    /** Drop anything armed for {@code player}. */
    public static void clear(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    /**
     * Marks an armed press on {@code channel} as released, so the release is applied
     * once that press fires. Returns false when nothing is armed for this channel, and
     * the release should be handled normally.
     */
    public static boolean released(ServerPlayer player, int channel) {
        Pending pending = PENDING.get(player.getUUID());
        // A release on another channel does not belong to the armed press and goes the normal way.
        if (pending == null || pending.channel != channel) {
            return false;
        }
        pending.released = true;
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        // Presses are collected and cast after the loop, since a cast may arm a new press and
        // changing the map mid-iteration would break the iterator.
        List<Object[]> fire = new ArrayList<>();
        while (it.hasNext()) {
            var e = it.next();
            Pending pending = e.getValue();
            ServerPlayer player = null;
            for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
                if (p.getUUID().equals(e.getKey())) {
                    player = p;
                    break;
                }
            }
            // Players not online, dead or past the expiry lose their press; no cast is attempted.
            if (player == null || !player.isAlive()
                    || player.serverLevel().getGameTime() > pending.expires) {
                it.remove();
                continue;
            }
            ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
            // Without an Epic Fight patch the press can never fire, so it is dropped rather than
            // kept until expiry.
            if (patch == null) {
                it.remove();
                continue;
            }
            // The press waits while skills are unusable, except for a Carian Blade combo.
            boolean carianCombo = pending.spell instanceof CarianBladeSpell
                    && SourceCasting.canCombo(player, pending.spell);
            // When neither condition holds, the press stays armed and only expiry removes it.
            if (patch.getEntityState().canUseSkill() || carianCombo) {
                // Still blocked by a chain lock or a staff swing that cannot be pressed yet:
                // keep it armed and try again next tick.
                if (ChainLock.locked(player)
                            && !SourceCasting.canCombo(player, pending.spell)
                            || pending.spell.group()
                                        == AnimationGroup.STAFF_SWING
                                && SourceStages.of(
                                        pending.spell, SpellCasting.resolveHand(player)) == null
                                && !StaffSwingChain.canPress(player)) {
                    // Kept armed; the expiry check above still ends it.
                    continue;
                }
                // Removed before casting, so the check after the cast only sees a press armed by
                // the cast itself.
                it.remove();
                fire.add(new Object[]{player, pending});
            }
        }
        for (Object[] f : fire) {
            ServerPlayer player = (ServerPlayer) f[0];
            Pending pending = (Pending) f[1];
            SpellControl.castSpell(player, pending.spell, pending.channel);
            // The key went up during the wait, so release it as soon as the cast opened,
            // unless the cast armed a new press.
            if (pending.released && !PENDING.containsKey(player.getUUID())) {
                SpellControl.releaseFrom(player, pending.channel);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }
}
