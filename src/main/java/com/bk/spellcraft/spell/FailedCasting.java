/*
 * Plays the failed-cast clip for a hand when mana falls short, first clearing every pending
 * charge, release, buffered cast, swing, chain lock and glow so nothing fires after it. It then
 * locks chaining on the clip through ChainLock. attackLocked and cancel detect a running
 * failed-cast clip with the same check as activeClock: for each hand, the clip's player must
 * exist, not be ended, and be playing that exact clip.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.FailedCastAnimations;
import com.bk.spellcraft.staff.CastGlow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Plays the no-mana failed cast animation and opens its short action lock. */
public final class FailedCasting {
    private FailedCasting() {}

    public static void play(ServerPlayer player, Spell.CastHand hand) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        AnimationManager.AnimationAccessor<StaticAnimation> clip = FailedCastAnimations.of(hand);
        // A failed clip already running for either hand blocks a second one, so repeated
        // shortfalls do not restart the animation or the message.
        if (patch == null || clip == null || !player.isAlive()
                || patch.getPlayerMode() != PlayerPatch.PlayerMode.EPICFIGHT
                || activeClock(patch) != null) return;
        player.displayClientMessage(Component
                .literal("Not enough mana."), true);
        // State is cleared before the clip starts, so nothing buffered or charged fires during the
        // failure.
        ChargeTracker.cancel(player);
        CastRelease.cancel(player);
        CastBuffer.clear(player);
        SkillGate.clearSwing(player);
        ChainLock.clear(player);
        CastGlow.stop(player);
        patch.playAnimationSynchronized(clip, 0.0F);
        // The chain lock uses the same 1.35-second threshold as attackLocked, so casting and
        // attacking stay blocked for the same span.
        ChainLock.lockAnimation(player, new SpellCasting.Prepared(patch, clip, hand), 1.35F);
    }

    private static AnimationPlayer activeClock(PlayerPatch<?> patch) {
        if (patch == null) return null;
        // Every hand is checked, because the clip playing may belong to a hand other than the one
        // now casting.
        for (Spell.CastHand hand : Spell.CastHand.values()) {
            AnimationManager.AnimationAccessor<StaticAnimation> clip = FailedCastAnimations.of(hand);
            if (clip == null) continue;
            AnimationPlayer clock = patch.getAnimator().getPlayerFor(clip);
            if (clock != null && !clock.isEnd() && clock.getRealAnimation() != null
                    && clock.getRealAnimation().get() == clip.get()) return clock;
        }
        return null;
    }

    /** Locked during the failed cast's link animation and its first 1.35 seconds. */
    public static boolean attackLocked(PlayerPatch<?> patch) {
        AnimationPlayer clock = activeClock(patch);
        // During the link animation the elapsed time does not count; after it, the lock holds
        // while elapsed time is below 1.35.
        return clock != null && (clock.getAnimation().get().isLinkAnimation()
                || clock.getElapsedTime() < 1.35F);
    }

    public static void cancel(ServerPlayer player) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch == null) return;
        // Stops the failed clip of each hand that is still playing it; hands without a clip are
        // skipped.
        for (Spell.CastHand hand : Spell.CastHand.values()) {
            AnimationManager.AnimationAccessor<StaticAnimation> clip = FailedCastAnimations.of(hand);
            if (clip == null) continue;
            AnimationPlayer clock = patch.getAnimator().getPlayerFor(clip);
            if (clock != null && !clock.isEnd() && clock.getRealAnimation() != null
                    && clock.getRealAnimation().get() == clip.get()) {
                patch.stopPlaying(clip);
            }
        }
    }
}
