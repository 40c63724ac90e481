package com.bk.spellcraft.spell;

import com.bk.spellcraft.network.ChargeMotionPacket;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Tracks each entity's charge clip and its deadline so charge animations can be paced. */
public final class ChargeMotion {
    private record Motion(String clip, long deadline) {}
    /**
     * Weak keys let removed entities drop out without an explicit clear.
     */
    private static final Map<LivingEntity, Motion> MOTIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ChargeMotion() {}

    public static void accept(LivingEntity actor, String clip, long deadline) {
        // An empty clip means "no charge"; clear sends the same empty clip to clients.
        if (clip.isEmpty()) MOTIONS.remove(actor);
        else MOTIONS.put(actor, new Motion(clip, deadline));
    }

    /** Record the charge deadline locally and send it with the charge motion packet. */
    public static void begin(ServerPlayer actor, String clip, long deadline) {
        accept(actor, clip, deadline);
        ChargeMotionPacket.send(actor, clip, deadline);
    }

    /** Move the current charge deadline to the present game time. */
    public static void release(ServerPlayer actor) {
        Motion motion = MOTIONS.get(actor);
        // Pulling the deadline to now makes speed return 1, so the clip plays on at normal rate.
        if (motion != null) begin(actor, motion.clip(), actor.level().getGameTime());
    }

    public static void clear(ServerPlayer actor) {
        if (MOTIONS.remove(actor) != null) {
            ChargeMotionPacket.send(actor, "", 0L);
        }
    }

    /** Send the actor's current charge timeline to an observer. */
    public static void sync(ServerPlayer observer, LivingEntity actor) {
        Motion motion = MOTIONS.get(actor);
        if (motion != null) ChargeMotionPacket.sendTo(
                observer, actor, motion.clip(), motion.deadline());
    }

    /**
     * Slows the clip so it reaches holdAt exactly at the deadline. Ticks are turned into seconds
     * at 0.05 each. Example: holdAt 1.0, elapsed 0.4, 20 ticks left (1 s) gives a speed of 0.6.
     * The result is clamped to [0.0001, 1], so the clip never speeds up and never fully stops,
     * even once elapsed passes holdAt.
     */
    public static float speed(LivingEntity actor, String clip, float elapsed, float holdAt) {
        Motion motion = MOTIONS.get(actor);
        if (motion == null || !motion.clip().equals(clip)) return 1F;
        long remaining = motion.deadline() - actor.level().getGameTime();
        if (remaining <= 0) return 1F;
        return Math.max(0.0001F, Math.min(1F, (holdAt - elapsed) / (remaining * 0.05F)));
    }
}
