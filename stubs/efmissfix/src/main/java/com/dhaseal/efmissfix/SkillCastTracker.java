// Stand-in for EF Miss Fix's SkillCastTracker (the add-on isn't available here): each player's latest Epic Fight skill cast attempt.
package com.dhaseal.efmissfix;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.types.player.SkillCastEvent;

/** Fed by Epic Fight's cast-skill hook (a global listener, see register). */
public final class SkillCastTracker {
    /** How long, in game ticks, a skill that went through counts as being cast. */
    public static final long CAST_TICKS = 10L;

    private record Attempt(SkillCastEvent event, long gameTime) {
    }

    private static final Map<UUID, Attempt> LATEST = new ConcurrentHashMap<>();

    private SkillCastTracker() {
    }

    /** Listens to every player's cast attempts (a global listener runs before the per-player ones). */
    public static void register() {
        EpicFightEventHooks.Player.CAST_SKILL.registerEvent(SkillCastTracker::onCast, "efmissfix:skill_cast_tracker");
    }

    private static void onCast(SkillCastEvent event) {
        Player player = event.getPlayerPatch().getOriginal();
        LATEST.put(player.getUUID(), new Attempt(event, player.level().getGameTime()));
    }

    /** Whether a skill cast by the player went through (executable, not cancelled) within the last CAST_TICKS ticks. */
    public static boolean isSkillCast(Player player) {
        Attempt attempt = LATEST.get(player.getUUID());
        return attempt != null && attempt.event.isExecutable() && !attempt.event.isCanceled()
                && player.level().getGameTime() - attempt.gameTime < CAST_TICKS;
    }

    /** Whether the player attempted a skill cast this game tick, whatever came of it. */
    public static boolean isAttempting(Player player) {
        Attempt attempt = LATEST.get(player.getUUID());
        return attempt != null && attempt.gameTime == player.level().getGameTime();
    }
}
