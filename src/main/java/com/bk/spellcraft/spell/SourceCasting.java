/*
 * Drives stage-based spell casts per player, from the press through charging to the final
 * statement. begin builds an Active entry in ACTIVE, possibly deferring the first clip by two
 * ticks. start then plays a launch clip or moves straight to the fire stage's charge clip. Each
 * server tick checks validity, hands over from the entry clip, and decides when dispatch commits:
 * on release, at full charge, or at a plan's early-release point. dispatch removes the entry,
 * charges mana, and records the statement in LAST, where a later press inside one of that clip's
 * combo windows picks a follow-up stage. cancel, forget and logout clear both maps.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.spell.spells.CarianBladeSpell;
import com.bk.spellcraft.staff.CastGlow;
import com.bk.spellcraft.staff.Conjure;
import com.bk.spellcraft.vfx.SpellTakeoffSound;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Runs a stage-command cast from press to release.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SourceCasting {

    /**
     * At most one running cast per player. Ticks compare the stored instance by identity, so a
     * replaced or finished cast stops being processed.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    /**
     * Outlives the cast so combos and releasedClip can read it. It is cleared by cancel, by a
     * dispatch refused for lack of mana, and on logout.
     */
    private static final Map<UUID, Last> LAST = new HashMap<>();

    /** What the player's last dispatched statement played. */
    private record Last(String family, SourceStages.Stage stage,
                        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip, Spell.CastHand hand) {}

    /**
     * Mutable state of one cast; only the server tick, start, play, afterEntry and dispatch change
     * it.
     */
    private static final class Active {
        final ServerPlayer player;
        final ServerLevel level;
        final Spell spell;
        final SpellCasting.Prepared prepared;
        final SourceStages.Plan plan;
        /** Stage names: the one this press works toward, and the one committed on an early release. */
        final String fireRole, normalRole;
        /** True until the launch clip hands over. */
        boolean entry;
        /**
         * Copies of both hands taken at begin; valid ends the cast if either held item changes.
         */
        final ItemStack main, off;
        /**
         * Game time that charging counts from. It is pushed forward by armoringTicks, so elapsed
         * is negative during the delay.
         */
        final long start;
        /** False when the cast is not charged mana. */
        final boolean pay;
        /** Zero is live; otherwise the dispatched power is fixed. */
        final int forcedStage;
        /**
         * Whether the first clip has been played; until then the tick waits for the delay to pass.
         */
        boolean started;
        boolean released;
        /**
         * Charge tier frozen by release; 0 until release happens.
         */
        int releasedPower;
        SourceStages.Stage stage;
        /**
         * Stage and clip currently playing, which the tick watches and cancel stops.
         */
        AnimationManager.AnimationAccessor<? extends StaticAnimation> clip;

        Active(ServerPlayer player, Spell spell, SpellCasting.Prepared prepared, SourceStages.Plan plan,
               String fireRole, String normalRole, boolean entry, boolean pay, int forcedStage, int armoringTicks) {
            this.player = player;
            this.level = player.serverLevel();
            this.spell = spell;
            this.prepared = prepared;
            this.plan = plan;
            this.fireRole = fireRole;
            this.normalRole = normalRole;
            this.entry = entry;
            this.pay = pay;
            this.forcedStage = forcedStage;
            this.main = player.getMainHandItem().copy();
            this.off = player.getOffhandItem().copy();
            // For example, at game time 500 with 2 armoring ticks, start is 502, and ticks at 500
            // and 501 see elapsed -2 and -1.
            this.start = level.getGameTime() + armoringTicks;
            // A forced stage of 1 behaves as if released from the first tick, so no charge motion
            // starts.
            this.released = forcedStage == 1;
        }

        /**
         * Any false result cancels the cast on the next server tick.
         */
        boolean valid() {
            return !player.isRemoved()
                    && player.isAlive()
                    && player.serverLevel() == level
                    && CastingMode.enabled(player)
                    && SpellCasting.catalystAllowed(player, spell)
                    && ItemStack.isSameItemSameComponents(main, player.getMainHandItem())
                    && ItemStack.isSameItemSameComponents(off, player.getOffhandItem());
        }
    }

    private SourceCasting() {}

    public static boolean active(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static Spell spell(ServerPlayer player) {
        Active cast = ACTIVE.get(player.getUUID());
        return cast == null ? null : cast.spell;
    }

    /** Releases intent only. The server still chooses the terminal statement. */
    public static void release(ServerPlayer player) {
        Active cast = ACTIVE.get(player.getUUID());
        // With no cast, or a second release, nothing changes.
        if (cast == null || cast.released) return;
        cast.released = true;
        // Freeze the tier at the instant of release.
        Spell.ChargeProfile profile = cast.spell.chargeProfile();
        // A null profile means tier 1. Elapsed is clamped to 0, so a release during the armoring
        // delay counts as zero ticks of charge.
        cast.releasedPower = profile == null ? 1
                : profile.stageFor(Math.max(0L, cast.level.getGameTime() - cast.start));
        ChargeMotion.release(player);
    }

    public static void cancel(ServerPlayer player) {
        // Charge motion and LAST are cleared even when no cast is running.
        Active cast = ACTIVE.remove(player.getUUID());
        ChargeMotion.clear(player);
        LAST.remove(player.getUUID());
        if (cast == null) return;
        CastGlow.stop(player);
        ChainLock.clear(player);
        // The clip is only stopped if it was actually started.
        if (cast.started && cast.clip != null) cast.prepared.patch().stopPlaying(cast.clip);
    }

    /** Drops all cast state kept for the player. */
    public static void forget(ServerPlayer player) { cancel(player); LAST.remove(player.getUUID()); }

    /** The clip of the player's last dispatched statement, or null. */
    static AnimationManager.AnimationAccessor<? extends StaticAnimation> releasedClip(ServerPlayer player) {
        Last last = LAST.get(player.getUUID());
        return last == null ? null : last.clip();
    }

    static boolean begin(ServerPlayer player, Spell spell, SpellCasting.Prepared prepared, boolean pay, int forcedStage) {
        // No stage plan for this spell and hand means no cast and no state change.
        SourceStages.Plan plan = SourceStages.of(spell, prepared.hand());
        if (plan == null) return false;
        // A press inside a combo window skips the launch entry. For example, a fire stage named
        // fire2 looks for cancel2 as its early-release stage, and that stage is used only if it
        // exists with a non-negative release.
        String fire = nextCombo(player, prepared, plan);
        String normal;
        boolean entry;
        if (fire != null) {
            String cancel = "cancel" + fire.substring(4);
            normal = plan.stage(cancel) != null && plan.stage(cancel).release() >= 0.0F ? cancel : fire;
            entry = false;
        } else {
            // A fresh press starts with the launch entry and falls back to the plan's own normal
            // stage.
            fire = "fire";
            normal = plan.normal();
            entry = true;
        }
        CastRelease.cancel(player);
        // Compares the offhand before and after dissolving a conjured item to detect whether that
        // hand changed.
        ItemStack beforeEntry = player.getOffhandItem().copy();
        Conjure.dissolve(player);
        boolean changedEntry = !ItemStack.isSameItemSameComponents(beforeEntry, player.getOffhandItem());
        // Only left-hand casts place a phantom grip.
        boolean placed = prepared.hand() == Spell.CastHand.LEFT && PhantomGrip.grip(player, 4);
        // If either hand changed, the first clip waits 2 ticks and is started later by the tick.
        int armoringTicks = placed || changedEntry ? 2 : 0;
        Active cast = new Active(player, spell, prepared, plan, fire, normal, entry, pay, forcedStage, armoringTicks);
        ACTIVE.put(player.getUUID(), cast);
        CastAim.lock(player);
        var profile = spell.chargeProfile();
        // The glow starts at zero progress; the maximum is at least 1 so it never divides by zero.
        CastGlow.charge(player, spell, 0L, Math.max(1, profile == null ? 1 : profile.maxTicks()));
        if (!placed && !changedEntry) start(cast);
        return true;
    }

    /** The follow-up stage picked by the combo windows of the last released clip, or null. */
    private static String nextCombo(ServerPlayer player, SpellCasting.Prepared prepared, SourceStages.Plan plan) {
        Last last = LAST.get(player.getUUID());
        // Combos need the same hand and family, and CastRelease must report a release from that
        // clip.
        if (last == null || last.hand() != prepared.hand() || !last.family().equals(plan.family())
                || !CastRelease.releasedFrom(player, last.clip())) return null;
        // The last clip must still be playing as itself, not ended and not in a link transition.
        AnimationPlayer fader = prepared.patch().getAnimator().getPlayerFor(last.clip());
        if (fader == null || fader.isEnd() || fader.getRealAnimation() == null
                || fader.getRealAnimation().get() != last.clip().get()
                || ((DynamicAnimation) fader.getAnimation().get()).isLinkAnimation()) return null;
        SourceStages.Cue cue = SourceStages.cue(last.clip());
        // Clip time is shifted by the cue offset. For example, elapsed 0.4 with offset 0.1 is
        // tested as 0.5 against the windows.
        float model = fader.getElapsedTime() + (cue == null ? 0.0F : cue.offset());
        // The first window that contains the time and names a stage present in this plan wins.
        for (SourceStages.Window window : last.stage().combo())
            if (window.contains(model) && plan.stage(window.next()) != null) return window.next();
        return null;
    }

    /** Whether a press now would continue the last statement's combo. */
    static boolean canCombo(ServerPlayer player, Spell spell) {
        Spell.CastHand hand = SpellCasting.resolveHand(player);
        SourceStages.Plan plan = SourceStages.of(spell, hand);
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        // The Prepared here carries no clip; it exists only for the window check.
        return plan != null && patch != null && nextCombo(player, new SpellCasting.Prepared(patch, null, hand), plan) != null;
    }

    private static void start(Active cast) {
        cast.started = true;
        // When launch and fire share a clip, the entry is skipped.
        if (cast.entry && cast.spell instanceof CarianBladeSpell
                && cast.plan.stage("launch").logical().equals(cast.plan.stage("fire").logical())) {
            afterEntry(cast);
        } else if (cast.entry) {
            play(cast, cast.plan.stage("launch"), false);
            // The takeoff sound plays only when the launch clip really plays.
            SpellTakeoffSound.start(cast.player, cast.spell, cast.prepared.hand());
        } else {
            afterEntry(cast);
        }
    }

    private static void play(Active cast, SourceStages.Stage stage, boolean charge) {
        cast.stage = stage;
        cast.clip = charge ? stage.charge() : stage.full();
        Spell.ChargeProfile profile = cast.spell.chargeProfile();
        // Hold is wanted for charge clips, or for an entry whose fire stage holds at about time
        // zero.
        boolean wantsHold = charge || cast.entry && cast.plan.stage(cast.fireRole).holdAt() <= 1.0E-5F;
        // Charge motion runs only for live, unreleased casts without an early-release point that
        // have a profile; it targets start plus maxTicks.
        if (wantsHold && !cast.released && cast.forcedStage == 0 && cast.plan.earlyReleaseAt() <= 0
                && profile != null) {
            ChargeMotion.begin(cast.player, cast.clip.get().getRegistryName().toString(),
                    cast.start + profile.maxTicks());
        } else {
            ChargeMotion.clear(cast.player);
        }
        // The clip always plays from time 0 and is synced to clients.
        cast.prepared.patch().playAnimationSynchronized(cast.clip, 0.0F);
    }

    private static void afterEntry(Active cast) {
        cast.entry = false;
        // This spell dispatches the fire stage's full clip at power 1 right after the entry.
        if (cast.spell instanceof CarianBladeSpell) { dispatch(cast, cast.plan.stage(cast.fireRole), false, 1); return; }
        if (cast.released && cast.plan.earlyReleaseAt() <= 0) {
            // A release that came during the entry commits the normal stage at once, at the frozen
            // tier but at least 1.
            dispatch(cast, cast.plan.stage(cast.normalRole), false, Math.max(1, cast.releasedPower));
            return;
        }
        // Otherwise charging continues on the fire stage's charge clip.
        play(cast, cast.plan.stage(cast.fireRole), true);
    }

    private static void dispatch(Active cast, SourceStages.Stage stage, boolean charge, int power) {
        // The two-argument remove succeeds only for this exact instance, so a cast already
        // cancelled or replaced is never committed twice.
        if (!ACTIVE.remove(cast.player.getUUID(), cast)) return;
        ChargeMotion.clear(cast.player);
        // Creative players and casts with pay false skip the mana check.
        if (cast.pay && !cast.player.isCreative()) {
            float cost = SpellMana.costOf(cast.player, cast.spell, power);
            if (SpellMana.mana(cast.player) < cost) {
                // Not enough mana: stop the clip and show the failed cast instead.
                LAST.remove(cast.player.getUUID());
                CastGlow.stop(cast.player);
                ChainLock.clear(cast.player);
                if (cast.clip != null) cast.prepared.patch().stopPlaying(cast.clip);
                FailedCasting.play(cast.player, cast.prepared.hand());
                return;
            }
        }
        // A charged dispatch plays the stage's tail clip; otherwise the full clip plays.
        var clip = charge ? stage.tail() : stage.full();
        // LAST is recorded before the commit so the next press can chain a combo from this clip.
        LAST.put(cast.player.getUUID(), new Last(cast.plan.family(), stage, clip, cast.prepared.hand()));
        SpellCasting.Prepared prepared = new SpellCasting.Prepared(
                cast.prepared.patch(), clip, cast.prepared.hand());
        SpellCasting.commitResolved(cast.player, cast.spell, prepared, power, cast.pay);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The values are copied because cancel and dispatch modify ACTIVE during the loop. The
        // identity check skips entries already replaced or removed earlier in this pass.
        for (Active cast : List.copyOf(ACTIVE.values())) {
            if (ACTIVE.get(cast.player.getUUID()) != cast) continue;
            long elapsed = cast.level.getGameTime() - cast.start;
            // Casts are cancelled after 1200 ticks past start, whatever their state.
            if (!cast.valid() || elapsed > 1_200L) { cancel(cast.player); continue; }
            CastAim.renew(cast.player);
            PhantomGrip.extend(cast.player, 4);
            // The glow refreshes on elapsed 0, 5, 10 and so on, never during the armoring delay.
            if (elapsed >= 0L && elapsed % 5L == 0L) {
                var profile = cast.spell.chargeProfile();
                int max = Math.max(1, profile == null ? 1 : profile.maxTicks());
                CastGlow.charge(cast.player, cast.spell, elapsed, max);
            }
            if (!cast.started) {
                if (elapsed < 0L) continue;
                // Once the delay ends, the cast starts only if the patch can use skills. start may
                // dispatch immediately, so the identity is checked again.
                if (!cast.prepared.patch().getEntityState().canUseSkill()) { cancel(cast.player); continue; }
                start(cast);
                if (ACTIVE.get(cast.player.getUUID()) != cast) continue;
            }
            AnimationPlayer fader = cast.prepared.patch().getAnimator().getPlayerFor(cast.clip);
            // If the cast's clip is no longer what the animator plays, the cast is cancelled.
            if (fader == null || fader.getRealAnimation() == null || fader.getRealAnimation().get() != cast.clip.get()) {
                cancel(cast.player); continue;
            }
            // During a link transition, clip time is not read yet.
            if (((DynamicAnimation) fader.getAnimation().get()).isLinkAnimation()) continue;
            float clipTime = fader.getElapsedTime();
            // The entry clip hands over at its own handoff time.
            if (cast.entry) {
                // The 1e-5 tolerance lets float clip time reach the handoff exactly. An entry clip
                // that ends before its handoff cancels the cast.
                if (clipTime + 1.0E-5F >= cast.stage.handoff()) afterEntry(cast);
                else if (fader.isEnd()) cancel(cast.player);
                continue;
            }
            if (fader.isEnd()) { cancel(cast.player); continue; }
            boolean hasNormal = !cast.normalRole.equals(cast.fireRole);
            boolean reached = clipTime + 1.0E-5F >= cast.stage.holdAt();
            // Plans with an early-release point wait until that time. A release (unless forced to
            // 2 or more) commits the normal stage at power 1, reaching hold commits the charged
            // tail at power 2, and otherwise the cast waits. No charge tick runs in this branch.
            if (cast.plan.earlyReleaseAt() > 0.0F) {
                if (clipTime + 1.0E-5F < cast.plan.earlyReleaseAt()) continue;
                if (cast.forcedStage == 1 || cast.released && cast.forcedStage < 2) {
                    dispatch(cast, cast.plan.stage(cast.normalRole), false, 1);
                } else if (reached) {
                    dispatch(cast, cast.stage, true, 2);
                }
                continue;
            }

            Spell.ChargeProfile profile = cast.spell.chargeProfile();
            int maxTicks = profile == null ? 1 : profile.maxTicks();
            // The tier comes from the forced stage first, then the frozen release tier, then the
            // live profile.
            int stage = cast.forcedStage > 0 ? cast.forcedStage
                    : cast.releasedPower > 0 ? cast.releasedPower
                    : profile == null ? 1 : profile.stageFor(elapsed);
            // The cast ends once it is released, forced, or has charged for maxTicks.
            boolean tailActive = cast.released || elapsed >= maxTicks || cast.forcedStage > 0;
            // For example, a release at tier 1 before the hold point goes to the normal stage at
            // power 1. A plan with held release always uses the normal stage and keeps the tier.
            if (tailActive && hasNormal && (cast.plan.heldRelease() || !reached && stage < 2)) {
                dispatch(cast, cast.plan.stage(cast.normalRole), false,
                        cast.plan.heldRelease() ? stage : 1);
            } else if (tailActive && reached) {
                // Without held release, a plan that has a normal stage dispatches the charged tail
                // at power 2 or more.
                if (hasNormal && !cast.plan.heldRelease()) stage = Math.max(2, stage);
                dispatch(cast, cast.stage, true, stage);
            } else {
                // Still charging. The 5-tick slowdown is renewed every tick, so it lapses shortly
                // after charging ends; the jump block is lifted by CastMovementServer's tick.
                int clientStage = Math.max(1, stage);
                // Clients are told a tier of at least 1 even while the profile still reports 0.
                cast.spell.chargeTick(cast.level, cast.player, clientStage, elapsed);
                int slow = cast.spell.chargeSlowAmp();
                // A negative amplifier means the spell applies no slowdown.
                if (slow >= 0) cast.player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, slow, false, false, false));
                if (cast.spell.blocksJumpWhileCharging()) cast.player.getAttribute(Attributes.JUMP_STRENGTH).addOrUpdateTransientModifier(CastMovementServer.NO_JUMP);
            }
        }
    }

    /** Shows the current charge motion to a player who starts tracking the caster. */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Only player observers are sent the motion, and only for living targets.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof LivingEntity player)
            ChargeMotion.sync(observer, player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears both the running cast and LAST for the leaving player.
        if (event.getEntity() instanceof ServerPlayer player) forget(player);
    }
}
