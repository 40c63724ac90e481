/*
 * Runs server-side spell charging between a cast press and its release. press either hands the
 * cast to SourceCasting or records one Charging entry per player, first placing a phantom grip for
 * left-hand or both-handed casts, which delays the start by two ticks. release fires at once when
 * the minimum charge has passed and the charge clip is playing; otherwise it marks the entry for
 * the tick handler. Each server tick drops entries whose casting mode, catalyst, skill state or
 * clip no longer allow the charge. It fires entries that reach the maximum, or were released and
 * reach the minimum, and gives the rest slowness, jump blocking and staged feedback. fire checks
 * mana, picks the swing or release clip and commits the cast.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SpellMotions;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.staff.CastGlow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

@EventBusSubscriber(modid = "bks_spellcraft")
public final class ChargeTracker {
    private static final class Charging {
        /**
         * Kept so the tick handler can reach the player from the map value alone.
         */
        final ServerPlayer player;
        final String spellId;
        long start; // two ticks after the press when a phantom grip is placed first
        /**
         * Stays false during the two-tick phantom delay; release and the tick handler will not
         * fire before it is set.
         */
        boolean animationStarted;
        /** 0 outside a staff swing chain; otherwise the StaffSwingChain index charged into. */
        final int swingIndex;
        final ServerPlayerPatch patch;
        /**
         * May be null when neither a motion nor a charge base gives a clip; activeAnimation then
         * treats the charge as always playing.
         */
        final AnimationManager.AnimationAccessor<? extends StaticAnimation> chargeClip;
        /**
         * Set by an early release; the tick handler fires once the minimum charge ticks are
         * reached.
         */
        boolean released;
        /** Highest stage reached so far. */
        int lastStage = 1;
        Charging(ServerPlayer player, String spellId, long start, int swingIndex,
                 ServerPlayerPatch patch,
                 AnimationManager.AnimationAccessor<? extends StaticAnimation> chargeClip) {
            this.player = player; this.spellId = spellId; this.start = start;
            this.swingIndex = swingIndex;
            this.patch = patch; this.chargeClip = chargeClip;
        }
    }
    /**
     * One charge per player; a new press replaces the earlier entry.
     */
    private static final Map<UUID, Charging> ACTIVE = new HashMap<>();

    private ChargeTracker() {}

    public static boolean charging(ServerPlayer player) {
        // A SourceCasting cast counts as charging too, even with no entry here.
        return SourceCasting.active(player) || ACTIVE.containsKey(player.getUUID());
    }

    public static Spell chargingSpell(ServerPlayer player) {
        // SourceCasting takes precedence; the result is null when there is no entry or the stored
        // id no longer resolves.
        if (SourceCasting.active(player)) return SourceCasting.spell(player);
        Charging charging = ACTIVE.get(player.getUUID());
        return charging == null ? null : Spells.byId(charging.spellId);
    }

    public static void press(ServerPlayer player, Spell spell, ServerPlayerPatch patch, Spell.CastHand hand) {
        SpellCasting.Prepared prepared = new SpellCasting.Prepared(patch, null, hand);
        // When SourceCasting accepts the cast it owns it entirely and nothing is recorded here.
        if (SourceCasting.begin(player, spell, prepared, true, 0)) return;
        SpellMotions.Motion motion = SpellMotions.of(spell, hand);
        // Staff swing spells without their own motion charge into the next swing of the chain.
        int swingIndex = motion == null && spell.group() == AnimationGroup.STAFF_SWING
                ? StaffSwingChain.chooseIndex(player) : 0;
        // A swing index of zero means the group's own charge clip is used, and that can be null.
        String chargeBase = swingIndex > 0
                ? StaffSwingChain.chargeBase(swingIndex) : spell.group().chargeClip();
        // Clip priority is the spell motion's charge clip, then the charge base resolved for the
        // hand, then no clip.
        AnimationManager.AnimationAccessor<? extends StaticAnimation> chargeClip =
                motion != null ? motion.charge()
                : chargeBase != null ? SpellCasting.clipFor(chargeBase, hand) : null;
        // Left-hand and both-handed casts grip a phantom first and start the clip from the tick.
        boolean placedPhantom = false;
        if (hand == Spell.CastHand.LEFT || (motion != null
                ? motion.bothHands() : SpellCasting.bothHanded(spell.animation()))) {
            // If the grip cannot be placed, the charge starts on this tick with no delay.
            placedPhantom = PhantomGrip.grip(player, 4);
        }
        // Example: a press at game time 1000 with a phantom placed stores start 1002, so the tick
        // at 1001 sees charged = -1 and waits.
        Charging charging = new Charging(player, spell.id(),
                player.serverLevel().getGameTime() + (placedPhantom ? 2 : 0),
                swingIndex, patch, chargeClip);
        ACTIVE.put(player.getUUID(), charging);
        // Without a phantom, the clip starts immediately and animationStarted is already true for
        // the first tick.
        if (!placedPhantom) startAnimation(charging);
        // Starts the glow with zero charged ticks, in the same charged-then-maximum argument order
        // that feedback uses.
        CastGlow.charge(player, spell, 0L, 1);
    }

    private static void startAnimation(Charging charging) {
        // Set even when there is no clip, so clip-less charges can still fire.
        charging.animationStarted = true;
        if (charging.chargeClip != null) {
            charging.patch.playAnimationSynchronized(charging.chargeClip, 0.0F);
        }
    }

    private static boolean activeAnimation(Charging charging) {
        if (charging.chargeClip == null) return true;
        AnimationPlayer animation =
                charging.patch.getAnimator().getPlayerFor(charging.chargeClip);
        // A charge clip that ended, or was replaced by another animation, makes this false.
        return animation != null && !animation.isEnd()
                && animation.getRealAnimation() != null
                && animation.getRealAnimation().get() == charging.chargeClip.get();
    }

    public static void cancel(ServerPlayer player) {
        // Both charge paths are cancelled, so this works whichever one is active.
        SourceCasting.cancel(player);
        Charging charging = ACTIVE.remove(player.getUUID());
        CastGlow.stop(player);
        if (charging != null && charging.chargeClip != null) charging.patch.stopPlaying(charging.chargeClip);
    }

    public static void release(ServerPlayer player) {
        // A SourceCasting cast takes the release itself.
        if (SourceCasting.active(player)) { SourceCasting.release(player); return; }
        Charging charging = ACTIVE.get(player.getUUID());
        if (charging == null) return;
        Spell spell = Spells.byId(charging.spellId);
        Spell.ChargeProfile profile = spell == null ? null : spell.chargeProfile();
        // A spell that is gone or has no charge profile is dropped without firing.
        if (profile == null) { ACTIVE.remove(player.getUUID()); return; }
        long charged = player.serverLevel().getGameTime() - charging.start;
        // Too early to fire: mark the release and let the tick fire once it can.
        if (charged < profile.minTicks() || !charging.animationStarted
                || !activeAnimation(charging)) {
            // The entry stays in ACTIVE; the tick handler fires it once the minimum ticks, the
            // animation start and the clip allow it.
            charging.released = true;
            return;
        }
        // The entry is removed before firing, so a fire that stops early, for example for lack of
        // mana, still ends the charge.
        ACTIVE.remove(player.getUUID());
        fire(player, spell, profile.stageFor(charged), charging.swingIndex);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips building an iterator when nobody is charging.
        if (ACTIVE.isEmpty()) return;
        // An explicit iterator lets entries be removed while the map is walked.
        Iterator<Map.Entry<UUID, Charging>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Charging charging = iterator.next().getValue();
            ServerPlayer player = charging.player;
            if (player.isRemoved() || !player.isAlive()) { iterator.remove(); continue; }
            Spell spell = Spells.byId(charging.spellId);
            Spell.ChargeProfile profile = spell == null ? null : spell.chargeProfile();
            if (profile == null) { iterator.remove(); continue; }
            long charged = player.serverLevel().getGameTime() - charging.start;
            // Losing casting mode or the catalyst ends the charge and its glow without firing.
            if (!CastingMode.enabled(player) || !SpellCasting.catalystAllowed(player, spell)) {
                iterator.remove(); CastGlow.stop(player); continue;
            }
            if (!charging.animationStarted) {
                // A negative value means the two-tick phantom delay is still running.
                if (charged < 0) continue;
                // If the player cannot use a skill when the delayed start comes, the charge is
                // dropped instead of started.
                if (!charging.patch.getEntityState().canUseSkill()) {
                    iterator.remove(); CastGlow.stop(player); continue;
                }
                startAnimation(charging);
            }
            // The charge ends when its clip is interrupted or replaced.
            if (!activeAnimation(charging)) {
                iterator.remove();
                CastGlow.stop(player);
                continue;
            }
            // Example with minTicks 10 and maxTicks 40: a release at 6 fires at tick 10 at the
            // stage for 10, and a charge never released fires itself at 40.
            if (charged >= profile.maxTicks() || (charging.released && charged >= profile.minTicks())) {
                iterator.remove();
                fire(player, spell, profile.stageFor(charged), charging.swingIndex);
            } else {
                // The phantom grip is extended by four ticks on every charging tick, so it does
                // not lapse mid-charge.
                PhantomGrip.extend(player, 4);
                int slowAmp = spell.chargeSlowAmp();
                if (slowAmp >= 0) {
                    // Five-tick slowness is reapplied each tick, so it runs out a few ticks after
                    // the charge ends; a negative amplifier turns it off.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, slowAmp, false, false, false));
                }
                // Zero jump strength keeps the player from jumping while charging.
                if (spell.blocksJumpWhileCharging()) {
                    player.getAttribute(Attributes.JUMP_STRENGTH).addOrUpdateTransientModifier(CastMovementServer.NO_JUMP);
                }
                feedback(player, charging, profile, charged);
            }
        }
    }

    private static void feedback(ServerPlayer player, Charging charging,
                                 Spell.ChargeProfile profile, long charged) {
        // The stage is recomputed every tick from the charged ticks and passed to the spell's own
        // chargeTick.
        int stage = profile.stageFor(charged);
        Spell charged_spell = Spells.byId(charging.spellId);
        if (charged_spell != null) charged_spell.chargeTick(player.serverLevel(), player, stage, charged);
        // lastStage only ever rises.
        if (stage > charging.lastStage) {
            charging.lastStage = stage;
        }
        // Refresh the glow every five ticks.
        if (charged % 5 == 0)
            CastGlow.charge(player, charged_spell, charged, profile.maxTicks());
    }

    /** Resolve and commit the staged charge. */
    private static void fire(ServerPlayer player, Spell spell, int stage, int swingIndex) {
        // No prepared cast means nothing is fired or spent.
        SpellCasting.Prepared prepared = SpellCasting.prepare(player, spell);
        if (prepared == null) return;
        if (!prepared.patch().getEntityState().canUseSkill()) return;
        // Creative players skip the mana check; otherwise the cost depends on the stage, and a
        // shortfall plays the failed cast instead of committing.
        if (!player.isCreative()
                && SpellMana.mana(player) < SpellMana.costOf(player, spell, stage)) {
            FailedCasting.play(player, prepared.hand());
            return;
        }
        // A staff swing charge swaps in the matching swing clip when one resolves for the hand,
        // and records the swing even when none does.
        if (swingIndex > 0) {
            AnimationManager.AnimationAccessor<? extends StaticAnimation> swingClip =
                    SpellCasting.clipFor(StaffSwingChain.swingBase(swingIndex), prepared.hand());
            if (swingClip != null) {
                prepared = new SpellCasting.Prepared(prepared.patch(), swingClip, prepared.hand());
            }
            StaffSwingChain.recordSwing(player, swingIndex);
        }
        // A spell motion's release clip and offset override any swing clip chosen above.
        SpellMotions.Motion motion = SpellMotions.of(spell, prepared.hand());
        if (motion != null) prepared = new SpellCasting.Prepared(
                prepared.patch(), motion.release(), prepared.hand(), motion.releaseOffset());
        SpellCasting.commit(player, spell, prepared, stage);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Also forgets the player's swing chain so a later login starts fresh.
        ACTIVE.remove(event.getEntity().getUUID());
        StaffSwingChain.forget(event.getEntity().getUUID());
    }
}
