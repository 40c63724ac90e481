/*
 * Runs a player's cast from preparation to its release point. begin registers a pending cast and
 * starts its clip, and the server tick watches that clip's clock. Once elapsed time reaches the
 * release time, the tick charges mana and calls the spell's cast inside the cast's aim, stage and
 * impact context. A per-player generation number ties every record to the newest cast, so cancel
 * or a later begin invalidates older ones. Released casts stay in RELEASED while their clip plays,
 * which keeps the glow sound renewed and lets callbacks schedule delayed hand emissions;
 * non-player casters go to NpcCasting.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.staff.CastGlow;
import com.bk.spellcraft.vfx.effect.EffectTicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;

@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastRelease {
    /**
     * Casts that have started but not yet released, one per player; an entry leaves on release or
     * cancel.
     */
    private static final Map<UUID, Pending> ACTIVE = new HashMap<>();
    // The cast whose callback is currently running on this thread.
    private static final ThreadLocal<Pending> EMITTING = new ThreadLocal<>();
    /**
     * The generation of each player's current cast. Pending.valid compares against it, so removing
     * or replacing the entry invalidates every older Pending of that player, including delayed
     * emissions still waiting.
     */
    private static final Map<UUID, Long> GENERATIONS = new HashMap<>();
    // Casts that already released, kept while their clip still plays.
    private static final Map<UUID, Pending> RELEASED = new HashMap<>();
    /**
     * Pre-incremented, so the first generation is 1 and never equals the -1 default used by valid.
     */
    private static long nextGeneration;

    private CastRelease() {
    }

    /**
     * Players go through the EMITTING lookup below; any other caster is handled by NpcCasting.
     */
    public static SourceStages.Cue emissionCue(LivingEntity caster) {
        return caster instanceof ServerPlayer player ? emissionCue(player)
                : NpcCasting.emissionCue(caster);
    }

    public static boolean scheduleHandEmission(LivingEntity caster, float delayTicks, Runnable action) {
        return caster instanceof ServerPlayer player
                ? scheduleHandEmission(player, delayTicks, action)
                : NpcCasting.scheduleHandEmission(caster, delayTicks, action);
    }

    /**
     * The stage cue of the clip whose callback is currently running for {@code player},
     * or {@code null} when no such callback is running.
     */
    public static SourceStages.Cue emissionCue(ServerPlayer player) {
        Pending origin = EMITTING.get();
        return origin != null && origin.player == player
                ? SourceStages.cue(origin.prepared.clip())
                : null;
    }

    /**
     * Schedules an extra emission {@code delayTicks} after the release point of the cast
     * whose callback is currently running. A zero delay runs the action at once; a
     * positive delay waits on the cast's animation clock and runs the action in the
     * cast's context. Returns false when no cast of {@code player} is emitting.
     */
    public static boolean scheduleHandEmission(ServerPlayer player, float delayTicks, Runnable action) {
        Pending origin = EMITTING.get();
        if (origin == null || origin.player != player) {
            return false;
        }
        // NaN, infinite and negative delays are rejected before anything is scheduled.
        if (!Float.isFinite(delayTicks) || delayTicks < 0.0F) {
            throw new IllegalArgumentException("Invalid hand emission delay");
        }
        // A zero delay runs inside the current callback, whose context is already in place.
        if (delayTicks == 0.0F) {
            action.run();
            return true;
        }
        // The delay counts from the release point on the clip's clock, not from now. With
        // releaseTime 8.0 and delayTicks 4, the action runs on the first tick where elapsed time
        // reaches 12.0.
        float at = origin.releaseTime + delayTicks;
        // The task returns true once the action has run or the cast is gone (replaced, cancelled,
        // expired, equipment changed, clip swapped or ended), and false to wait another tick.
        EffectTicker.add(() -> {
            if (!origin.valid() || origin.level.getGameTime() > origin.expires) {
                return true;
            }
            AnimationPlayer clock = origin.prepared.patch().getAnimator()
                    .getPlayerFor(origin.prepared.clip());
            if (clock == null || clock.getRealAnimation() == null
                    || clock.getRealAnimation().get() != origin.prepared.clip().get()) {
                return true;
            }
            // During a link animation into the clip, elapsed time is not compared, so the wait
            // continues.
            if (clock.getAnimation().get().isLinkAnimation()) {
                return false;
            }
            // The 1.0E-5 slack lets a float elapsed time that lands just below the target through
            // rounding still count as reached.
            if (clock.getElapsedTime() + 1.0E-5F >= at) {
                inContext(origin, action);
                return true;
            }
            return clock.isEnd();
        });
        return true;
    }

    /**
     * Runs the action with the cast's aim frame, stage and impact mode in place.
     */
    private static void inContext(Pending origin, Runnable action) {
        // The previous value is restored rather than cleared, so an emission run from inside
        // another cast's callback hands the context back to it.
        Pending previous = EMITTING.get();
        EMITTING.set(origin);
        try {
            // The aim frame is captured when the action runs, so a delayed emission follows where
            // the player faces at that moment.
            CastAim.Frame frame = CastAim.captureFrame(origin.player, origin.prepared.hand());
            CastAim.withFrame(origin.player, frame,
                    () -> SpellPower.withStage(origin.stage,
                            () -> Impact.with(origin.player, origin.spell.impact(origin.stage), action)));
        } finally {
            if (previous == null) {
                EMITTING.remove();
            } else {
                EMITTING.set(previous);
            }
        }
    }

    public static boolean pending(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * True once {@code player}'s own cast already released on exactly this clip.
     */
    static boolean releasedFrom(ServerPlayer player, AnimationManager.AnimationAccessor<?> clip) {
        // The clip is compared by accessor identity, and valid also fails once the cast was
        // cancelled or replaced.
        Pending p = RELEASED.get(player.getUUID());
        return p != null && p.prepared.clip() == clip && p.valid();
    }

    static void begin(ServerPlayer player, Spell spell, SpellCasting.Prepared prepared, int stage,
            float releaseTime, boolean payMana, boolean equipmentChanged) {
        // Cancelling first drops the previous cast's records, so its generation no longer matches
        // and any of its scheduled emissions lapse.
        cancel(player);
        Pending pending = new Pending(player, spell, prepared, stage, releaseTime,
                payMana, equipmentChanged);
        GENERATIONS.put(player.getUUID(), pending.generation);
        ACTIVE.put(player.getUUID(), pending);
        // After an equipment change the clip waits two ticks; the tick handler starts it then,
        // provided skills are usable.
        if (!equipmentChanged) {
            start(pending);
        }
    }

    private static void start(Pending pending) {
        pending.started = true;
        SpellCasting.startAnimation(pending.player, pending.spell, pending.prepared);
    }

    public static void cancel(ServerPlayer player) {
        // All three maps are cleared. The glow stays on while a stream channel runs, and the swing
        // gate and chain lock are cleared only when an unreleased cast was dropped.
        Pending released = RELEASED.remove(player.getUUID());
        GENERATIONS.remove(player.getUUID());
        Pending pending = ACTIVE.remove(player.getUUID());
        if ((pending != null || released != null) && !StreamChannel.active(player)) {
            com.bk.spellcraft.staff.CastGlow.stop(player);
        }
        if (pending != null) {
            SkillGate.clearSwing(player);
            ChainLock.clear(player);
        }
    }

    // Drops released casts whose clip is over; the generation record is removed with them.
    private static void sweepReleased() {
        for (Pending released : List.copyOf(RELEASED.values())) {
            UUID id = released.player.getUUID();
            // Skips records that were replaced while the copy was being iterated.
            if (RELEASED.get(id) != released) {
                continue;
            }
            // A released cast is kept while it is valid, not expired, and its clip is still
            // playing on the animator.
            boolean valid = released.valid() && released.level.getGameTime() <= released.expires;
            if (valid) {
                AnimationPlayer clock = released.prepared.patch().getAnimator().getPlayerFor(released.prepared.clip());
                valid = clock != null && !clock.isEnd() && clock.getRealAnimation() != null
                        && clock.getRealAnimation().get() == released.prepared.clip().get();
            }
            if (valid) {
                CastGlow.renewSound(released.player, released.spell);
                continue;
            }
            // The two-argument removes act only if the maps still hold this cast and its
            // generation, so a newer cast begun for the player is left alone.
            if (!RELEASED.remove(id, released) || !GENERATIONS.remove(id, released.generation)) {
                continue;
            }
            // The glow is stopped only when no stream, pending cast or held SourceCasting cast
            // still needs it.
            if (!StreamChannel.active(released.player) && !ACTIVE.containsKey(id)
                    && !SourceCasting.active(released.player)) {
                com.bk.spellcraft.staff.CastGlow.stop(released.player);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Released casts are swept before pending ones, so a cast released this tick is first
        // checked on the next tick.
        sweepReleased();
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Iterating a copy lets cancel and release modify ACTIVE inside the loop; the identity
        // check skips entries replaced meanwhile.
        for (Pending pending : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = pending.player;
            if (ACTIVE.get(player.getUUID()) != pending) {
                continue;
            }
            if (!pending.valid() || pending.level.getGameTime() > pending.expires) {
                cancel(player);
                continue;
            }
            if (!pending.started) {
                if (pending.level.getGameTime() < pending.startAfter) {
                    continue;
                }
                // A delayed start is dropped when skills became unusable during the wait.
                if (!pending.prepared.patch().getEntityState().canUseSkill()) {
                    cancel(player);
                    continue;
                }
                start(pending);
            }
            AnimationPlayer clock = pending.prepared.patch().getAnimator().getPlayerFor(pending.prepared.clip());
            // If the animator is not playing this exact clip, something interrupted the cast and
            // it is cancelled.
            if (clock == null || clock.getRealAnimation() == null
                    || clock.getRealAnimation().get() != pending.prepared.clip().get()) {
                cancel(player);
                continue;
            }
            if (!clock.isEnd()) {
                CastGlow.renewSound(player, pending.spell);
            }
            if (clock.getAnimation().get().isLinkAnimation()) {
                continue;
            }
            if (clock.getElapsedTime() + 1.0E-5F >= pending.releaseTime) {
                // The cast leaves ACTIVE before paying, so a failed payment ends it with the
                // failure animation and never calls cast.
                ACTIVE.remove(player.getUUID(), pending);
                if (pending.cost > 0.0F && !SpellMana.tryConsume(player, pending.cost)) {
                    com.bk.spellcraft.staff.CastGlow.stop(player);
                    FailedCasting.play(player, pending.prepared.hand());
                    continue;
                }
                inContext(pending, () -> pending.spell.cast(pending.level, player,
                        pending.prepared.patch(), pending.prepared.hand(), pending.stage));
                // The cast callback may invalidate the cast, for example by beginning another one,
                // so only a still-valid cast is kept as released.
                if (pending.valid()) {
                    RELEASED.put(player.getUUID(), pending);
                }
                continue;
            }
            // The clip ended before reaching the release point, so the cast is dropped without
            // firing.
            if (clock.isEnd()) {
                cancel(player);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
            // cancel clears the chain lock only when an unreleased cast existed, so logout clears
            // it in every case.
            ChainLock.clear(player);
        }
    }

    private static final class Pending {
        final ServerPlayer player;
        final ServerLevel level;
        final Spell spell;
        final SpellCasting.Prepared prepared; final int stage; final float releaseTime; final float cost;
        /**
         * main and off are copies of the held stacks taken at begin, compared by item and
         * components in valid.
         */
        final ItemStack main, off; final long startAfter, expires, generation; boolean started;
        Pending(ServerPlayer player, Spell spell,
                SpellCasting.Prepared prepared, int stage, float releaseTime,
                boolean payMana, boolean equipmentChanged) {
            this.player = player; this.level = player.serverLevel(); this.spell = spell;
            this.prepared = prepared; this.stage = stage; this.releaseTime = releaseTime;
            cost = payMana ? SpellMana.costOf(player, spell, stage) : 0.0F;
            main = player.getMainHandItem().copy(); off = player.getOffhandItem().copy();
            // Example: begun at game time 1000 with equipment changed and a 30-tick clip,
            // startAfter is 1002 and expires is 1002 + max(100, 130) = 1132.
            startAfter = level.getGameTime() + (equipmentChanged ? 2 : 0);
            expires = startAfter + Math.max(100, SpellCasting.clipTicks(prepared.clip()) + 100);
            generation = ++nextGeneration;
        }

        boolean valid() {
            // Any failing check ends the cast: a newer or cleared generation, removal or death, a
            // level change, casting mode turned off, a disallowed catalyst, or a changed held
            // item.
            return GENERATIONS.getOrDefault(player.getUUID(), -1L) == generation && !player.isRemoved() && player.isAlive()
                    && player.serverLevel() == level && CastingMode.enabled(player)
                    && SpellCasting.catalystAllowed(player, spell)
                    && ItemStack.isSameItemSameComponents(main, player.getMainHandItem())
                    && ItemStack.isSameItemSameComponents(off, player.getOffhandItem());
        }
    }
}
