/*
 * Holds two kinds of per-player lock: a game-time deadline set by lock and an animation lock set
 * by lockAnimation, which replaces any deadline. locked checks a pending cast release first, then
 * the animation lock, then the deadline, and deletes entries lazily once they no longer hold.
 */
package com.bk.spellcraft.spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.api.animation.AnimationPlayer;

/**
 * Server-side lock that keeps a player from chaining into the next cast until a spell
 * animation or a tick deadline has passed.
 */
public final class ChainLock {
    private static final Map<UUID, Long> UNTIL = new HashMap<>();
    private record AnimationLock(SpellCasting.Prepared prepared, float time) {}
    private static final Map<UUID, AnimationLock> ANIMATIONS = new HashMap<>();

    private ChainLock() {}

    public static void lock(ServerPlayer player, int ticks) {
        // A non-positive tick count is ignored and leaves any existing deadline in place; for
        // example, lock(player, 10) at game time 100 stores 110.
        if (ticks > 0) UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + ticks);
    }

    public static void clear(ServerPlayer player) {
        UNTIL.remove(player.getUUID());
        ANIMATIONS.remove(player.getUUID());
    }

    public static void lockAnimation(ServerPlayer player, SpellCasting.Prepared prepared, float time) {
        // Only one kind of lock is kept: the animation lock drops the tick deadline.
        UNTIL.remove(player.getUUID());
        ANIMATIONS.put(player.getUUID(), new AnimationLock(prepared, time));
    }

    public static boolean locked(ServerPlayer player) {
        if (CastRelease.pending(player)) return true;
        AnimationLock animation = ANIMATIONS.get(player.getUUID());
        if (animation != null) {
            AnimationPlayer clock = animation.prepared().patch().getAnimator()
                    .getPlayerFor(animation.prepared().clip());
            // The animation lock holds while the player for that clip has not ended, still runs
            // that same clip, and is either in its link phase or below the stored elapsed time;
            // once any of these fails, the entry is removed.
            if (clock != null && !clock.isEnd() && clock.getRealAnimation() != null
                    && clock.getRealAnimation().get() == animation.prepared().clip().get()
                    && (clock.getAnimation().get().isLinkAnimation()
                    || clock.getElapsedTime() < animation.time())) return true;
            ANIMATIONS.remove(player.getUUID());
        }
        Long until = UNTIL.get(player.getUUID());
        if (until == null) return false;
        // With a deadline of 110, locked returns true through game time 109, and at 110 it returns
        // false and removes the entry.
        if (player.serverLevel().getGameTime() >= until) { UNTIL.remove(player.getUUID()); return false; }
        return true;
    }
}
