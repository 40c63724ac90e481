/*
 * Runs spell casts for non-player mobs on the server, with at most one cast per caster UUID. begin
 * checks the caster, target, mana and catalyst, records an Active cast and plays its first clip.
 * The server tick handler then reads that clip's elapsed time to move through the entry, prefix,
 * charge and release phases. At the release cue it charges mana and casts, then runs queued
 * emissions and, for beam spells, the per-tick channel. context publishes the running cast in a
 * thread-local, so spell code can reach it through emissionCue, scheduleHandEmission and
 * startChannel; cancel stops the clip, ends any beam and clears client glow and sound.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.network.CastGlowPacket;
import com.bk.spellcraft.network.ChargeSoundPacket;
import com.bk.spellcraft.power.Impact;
import com.bk.spellcraft.power.SpellCombatProfiles;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.spell.spells.CometAzurSpell;
import com.bk.spellcraft.staff.StaffSockets;
import com.bk.spellcraft.vfx.ReviewedSpellSounds;
import com.bk.spellcraft.vfx.SpellTakeoffSound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.DoublePredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Server-side NPC spell casts driven by an Epic Fight animation clock through entry, charge, release and channel phases. */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class NpcCasting {
    /**
     * ENTRY plays a separate launch clip until its handoff, PREFIX runs until plan.earlyReleaseAt,
     * CHARGE holds until stage.holdAt, and RELEASE covers payment, emissions and channelling.
     */
    private enum Phase { ENTRY, PREFIX, CHARGE, RELEASE }

    /**
     * Keyed by caster UUID; begin refuses a busy caster, so a running cast is never overwritten.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    /**
     * Game tick until which busy still reports true after a beam channel ends; weak keys let
     * entries for discarded entities be dropped.
     */
    private static final Map<LivingEntity, Long> RECOVERY = new WeakHashMap<>();
    /**
     * Set only inside context, so it is non-null only while a spell callback for that cast is
     * running on this thread.
     */
    private static final ThreadLocal<Active> EMITTING = new ThreadLocal<>();

    /**
     * The at value is in the same clip-time units as AnimationPlayer.getElapsedTime, counted from
     * the start of the current clip.
     */
    private record Emission(float at, Runnable action) {
    }

    private static final class Active {
        final LivingEntity caster;
        final LivingEntity target;
        final ServerLevel level;
        final LivingEntityPatch<?> patch;
        final Spell spell;
        final Spell.CastHand hand;
        final SourceStages.Plan plan;
        /**
         * Copies of both held stacks taken at start; valid compares them with the live hands, so
         * swapping or altering either item ends the cast.
         */
        final ItemStack main;
        final ItemStack off;
        final DoublePredicate pay;
        final long start;
        final boolean charged;
        final List<Emission> emissions = new ArrayList<>();
        SourceStages.Stage stage;
        AnimationManager.AnimationAccessor<StaticAnimation> clip;
        Phase phase;
        /**
         * Stays 1 for a normal cast; releaseStage raises it to at least 2 for a charged one; it
         * feeds cost, impact and castEntity.
         */
        int power = 1;
        /**
         * Counts channel ticks: a pulse fires whenever it is a multiple of pulseTicks, and the
         * channel ends at 200.
         */
        int channelTicks;
        /**
         * Last aimed pitch, put back each tick while Epic Fight locks turning so the view cannot
         * drift.
         */
        float pitch;
        /**
         * paid guards the single payment and cast; channel is set by startChannel; loop makes sure
         * the loop clip starts only once.
         */
        boolean paid, channel, loop;

        Active(LivingEntity caster, LivingEntity target, LivingEntityPatch<?> patch, Spell spell,
               Spell.CastHand hand, SourceStages.Plan plan, boolean charged, DoublePredicate pay) {
            this.caster = caster;
            this.target = target;
            this.patch = patch;
            this.spell = spell;
            this.hand = hand;
            this.plan = plan;
            level = (ServerLevel) caster.level();
            this.pay = pay;
            this.charged = charged;
            main = caster.getMainHandItem().copy();
            off = caster.getOffhandItem().copy();
            start = level.getGameTime();
        }

        /**
         * False when either entity is dead, removed or in another level, the caster is stunned,
         * the two are allied, 1200 ticks have passed since start, the catalyst is gone, or either
         * held item has changed.
         */
        boolean valid() {
            return caster.isAlive() && !caster.isRemoved() && caster.level() == level
                    && !patch.isStunned() && target.isAlive() && !target.isRemoved()
                    && target.level() == level && !caster.isAlliedTo(target)
                    && level.getGameTime() - start < 1200L
                    && catalyst(caster, spell)
                    && ItemStack.isSameItemSameComponents(main, caster.getMainHandItem())
                    && ItemStack.isSameItemSameComponents(off, caster.getOffhandItem());
        }

        AnimationPlayer clock() { return patch.getAnimator().getPlayerFor(clip); }

        /**
         * Compares the animation actually playing with the clip by identity, so if another
         * animation replaces the clip, tick cancels the cast.
         */
        boolean owns(AnimationPlayer clock) { return clock != null && clock.getRealAnimation() != null && clock.getRealAnimation().get() == clip.get(); }
    }

    private NpcCasting() {
    }

    /**
     * True during a cast and also during the short recovery window that cancel records after a
     * beam.
     */
    public static boolean busy(LivingEntity caster) {
        return ACTIVE.containsKey(caster.getUUID())
                || caster.level().getGameTime() < RECOVERY.getOrDefault(caster, 0L);
    }

    /**
     * Aims first, using the forecast release point, so the forecast is computed with the pitch the
     * cast would use.
     */
    public static double[] forecast(LivingEntity caster, LivingEntity target, String id, boolean charged) {
        aim(caster, target, id, charged, true);
        return NpcForecast.of(caster, target, id, charged);
    }

    /**
     * Returns null unless the cast is still valid and its own clip is still playing.
     */
    public static Spell spell(LivingEntity caster) {
        Active a = ACTIVE.get(caster.getUUID());
        return a != null && a.valid() && a.owns(a.clock()) ? a.spell : null;
    }

    /**
     * Requires a plan for the uncharged form.
     */
    public static boolean supported(String id) {
        Spell s = Spells.byId(id);
        return s != null && s.supportsNpc() && SourceStages.of(id, false) != null;
    }

    private static boolean catalyst(LivingEntity caster, Spell spell) {
        if (spell.catalyst() == Spell.Catalyst.NONE) return true;
        return switch (spell.catalyst()) {
            case STAFF -> caster.getMainHandItem().is(SpellTags.STAVES) || caster.getOffhandItem().is(SpellTags.STAVES);
            case SEAL -> caster.getMainHandItem().is(SpellTags.SEALS) || caster.getOffhandItem().is(SpellTags.SEALS);
            default -> true;
        };
    }

    /**
     * An unknown id costs infinity, so every mana check fails. A socketed casting stack halves the
     * cost: a profile cost of 40 becomes 20.
     */
    public static double cost(LivingEntity caster, String id, int power) {
        Spell s = Spells.byId(id);
        if (s == null) return Double.POSITIVE_INFINITY;
        return SpellCombatProfiles.mana(s, power, s.manaCost()) * staffFactor(caster);
    }

    private static float staffFactor(LivingEntity caster) {
        return StaffSockets.hasSockets(StaffSockets.castingStack(caster)) ? 0.5f : 1f;
    }

    /**
     * Mana is checked at power max(1, stages) when a charge is requested, so a 3-stage charge must
     * afford power 3, which matches the power releaseStage later uses.
     */
    public static boolean begin(LivingEntity caster, LivingEntity target, String id, boolean charged,
                                double availableMana, DoublePredicate payment) {
        if (caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel) || busy(caster)
                || target == null || payment == null || !caster.isAlive() || !target.isAlive()
                || caster.isAlliedTo(target) || caster.level() != target.level()
                || !caster.hasLineOfSight(target)) return false;
        Spell s = Spells.byId(id);
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        Spell.CastHand hand = AnimatedCastDirection.hand(caster);
        SourceStages.Plan plan = s == null ? null : SourceStages.of(s, hand);
        if (s == null || !s.supportsNpc() || plan == null || patch == null || patch.isStunned()
                || !patch.getEntityState().canUseSkill() || !catalyst(caster, s)
                || !Double.isFinite(availableMana) || availableMana < cost(caster, id,
                charged && s.chargeProfile() != null ? Math.max(1, s.chargeProfile().stages()) : 1)
                || s.mobility() == Spell.Mobility.LOCKED && !caster.onGround()) return false;
        // A cast counts as charged only when its profile has more than one stage; a one-stage
        // profile casts normally.
        Active a = new Active(caster, target, patch, s, hand, plan, charged && s.chargeProfile() != null
                && s.chargeProfile().stages() > 1, payment);
        ACTIVE.put(caster.getUUID(), a);
        SpellPower.socketCast(caster, false);
        // Aims before reading the pitch, so a.pitch starts as the pitch predicted for the release
        // point.
        aim(caster, target, id, charged, true);
        a.pitch = caster.getXRot();
        CastAim.lock(caster);
        SpellTakeoffSound.startEntity(caster, s, hand);
        // The launch clip is played as ENTRY only if it has no release of its own, a positive
        // handoff, and a logical stage that differs from the normal one; otherwise the cast starts
        // straight at afterEntry.
        SourceStages.Stage launch = plan.stage("launch");
        if (launch != null && launch.release() < 0 && launch.handoff() > 0
                && !launch.logical().equals(plan.normalStage().logical()))
            play(a, launch, Phase.ENTRY, false, false);
        else afterEntry(a);
        glow(a);
        return true;
    }

    /**
     * The tail clip takes precedence over the charge clip, which takes precedence over the full
     * clip; each clip is started from time 0.
     */
    private static void play(Active a, SourceStages.Stage stage, Phase phase, boolean charge, boolean tail) {
        a.stage = stage;
        a.phase = phase;
        a.clip = tail ? stage.tail() : charge ? stage.charge() : stage.full();
        a.patch.playAnimationSynchronized(a.clip, 0f);
    }

    /**
     * A positive early release point always adds a PREFIX on the fire stage's charge clip, even
     * for uncharged casts; tick later sends those on to releaseStage.
     */
    private static void afterEntry(Active a) {
        if (a.plan.earlyReleaseAt() > 0) play(a, a.plan.stage("fire"), Phase.PREFIX, true, false);
        else if (a.charged) play(a, a.plan.stage("fire"), Phase.CHARGE, true, false);
        else play(a, a.plan.normalStage(), Phase.RELEASE, false, false);
    }

    /**
     * A charged cast plays the fire stage's tail clip at power max(2, stages); an uncharged cast
     * plays the normal stage's full clip at power 1.
     */
    private static void releaseStage(Active a) {
        a.power = a.charged ? Math.max(2, a.spell.chargeProfile().stages()) : 1;
        play(a, a.charged ? a.plan.stage("fire") : a.plan.normalStage(), Phase.RELEASE, false, a.charged);
    }

    /**
     * Only the pitch is set; yaw is left untouched. The start point is the forecast release focus
     * when future is set, otherwise the animated hand focus, or the eyes as a last resort. For a
     * target centre 3 above and 4 across, atan2(3,4) gives 36.87°, so the pitch becomes -36.87,
     * which looks upward.
     */
    private static void aim(LivingEntity caster, LivingEntity target, String id, boolean charged, boolean future) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
        if (patch == null || patch.getEntityState().turningLocked()) return;
        Vec3 from = future ? NpcForecast.releaseFocus(caster, id, charged) : null;
        if (from == null) from = AnimatedCastPoint.focus(caster, AnimatedCastDirection.hand(caster))
                .orElse(caster.getEyePosition());
        Vec3 delta = target.getBoundingBox().getCenter().subtract(from);
        caster.setXRot((float) -Math.toDegrees(Math.atan2(delta.y,
                Math.sqrt(delta.x * delta.x + delta.z * delta.z))));
    }

    /**
     * The glow level is 2 for a charged cast and 1 otherwise; tick resends this every 5 game
     * ticks.
     */
    private static void glow(Active a) {
        CastGlowPacket.sendNpc(a.caster, a.spell.school().ordinal(), 9, a.charged ? 2 : 1);
        ChargeSoundPacket.sendNpc(a.caster, ReviewedSpellSounds.school(a.spell), 9);
    }

    /**
     * Layers the aim frame, the stage power and the spell's impact around the action. The previous
     * emitter is restored afterwards, so a cast nested inside another's callback leaves the outer
     * one visible.
     */
    private static void context(Active a, Runnable action) {
        Active previous = EMITTING.get();
        EMITTING.set(a);
        try {
            CastAim.withFrame(a.caster, CastAim.captureFrame(a.caster, a.hand),
                    () -> SpellPower.withStage(a.power,
                            () -> Impact.with(a.caster, a.spell.impact(a.power), action)));
        } finally {
            if (previous == null) EMITTING.remove();
            else EMITTING.set(previous);
        }
    }

    /**
     * Returns a cue only for the caster whose callback is currently running.
     */
    public static SourceStages.Cue emissionCue(LivingEntity caster) {
        Active a = EMITTING.get();
        return a != null && a.caster == caster ? SourceStages.cue(a.clip) : null;
    }

    /**
     * Works only after payment and inside context. A delay of 0 runs immediately in the current
     * context; otherwise the action is queued at release plus delay. With a release of 0.4 and a
     * delay of 0.25, it runs on the first tick whose elapsed time is at least 0.65.
     */
    public static boolean scheduleHandEmission(LivingEntity caster, float delay, Runnable action) {
        Active a = EMITTING.get();
        if (a == null || a.caster != caster || !a.paid || !Float.isFinite(delay) || delay < 0)
            return false;
        if (delay == 0) action.run();
        else a.emissions.add(new Emission(SourceStages.cue(a.clip).release() + delay, action));
        return true;
    }

    /**
     * Only a CometAzurSpell running inside context can switch its cast into channel mode.
     */
    public static void startChannel(LivingEntity caster) {
        Active a = EMITTING.get();
        if (a != null && a.caster == caster && a.spell instanceof CometAzurSpell beam) {
            a.channel = true;
            beam.streamStart(a.level, caster);
        }
    }

    /**
     * Ending a channel tears down the whole cast.
     */
    public static void endChannel(LivingEntity caster) {
        cancel(caster);
    }

    /**
     * Removing the cast first makes any nested cancel, such as one triggered from streamEnd,
     * return at once. The clip is stopped only if it still owns the animator, so an unrelated
     * animation is not cut short. A beam gets 8 ticks of recovery, and pending emissions are
     * dropped.
     */
    public static void cancel(LivingEntity caster) {
        Active a = ACTIVE.remove(caster.getUUID());
        if (a == null) return;
        if (a.owns(a.clock())) a.patch.stopPlaying(a.clip);
        if (a.channel && a.spell instanceof CometAzurSpell beam) {
            RECOVERY.put(caster, a.level.getGameTime() + 8);
            context(a, () -> beam.streamEnd(a.level, caster));
        }
        a.emissions.clear();
        CastGlowPacket.sendNpc(caster, 0, 0, 1);
        ChargeSoundPacket.sendNpc(caster, "", 0);
    }

    /**
     * Clears every static map and the thread-local so no state survives a server stop.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear();
        RECOVERY.clear();
        EMITTING.remove();
    }

    /**
     * Iterates over a copy because cancel changes ACTIVE. The identity check skips casts that were
     * cancelled or replaced earlier in the loop. A failing cast is cancelled and logged, and the
     * other casts keep running.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Active a : List.copyOf(ACTIVE.values())) {
            if (ACTIVE.get(a.caster.getUUID()) != a) continue;
            try {
                tick(a);
            } catch (RuntimeException | LinkageError failure) {
                cancel(a.caster);
                SpellCraftMod.LOGGER.error("NPC spell {} interrupted by runtime failure", a.spell.id(), failure);
            }
        }
    }

    /**
     * The order is: validity, aim, glow, then phase timing, so a cast that has become invalid
     * never advances or pays.
     */
    private static void tick(Active a) {
        AnimationPlayer clock = a.clock();
        if (!a.valid() || !a.owns(clock)) {
            cancel(a.caster);
            return;
        }
        // Until payment the aim uses the predicted release point; after payment it uses the live
        // hand focus.
        if (a.patch.getEntityState().turningLocked()) a.caster.setXRot(a.pitch);
        else {
            aim(a.caster, a.target, a.spell.id(), a.charged, !a.paid);
            a.pitch = a.caster.getXRot();
        }
        CastAim.renew(a.caster);
        if (a.level.getGameTime() % 5 == 0) glow(a);
        // Link (transition) animations are skipped so that phase timing reads only the clip's own
        // time.
        if (((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()) return;
        float time = clock.getElapsedTime();
        if (a.phase == Phase.ENTRY) {
            // The 1.0E-5 margin lets float rounding still reach a boundary that is exactly equal.
            if (time + 1.0E-5f >= a.stage.handoff()) afterEntry(a);
            else if (clock.isEnd()) cancel(a.caster);
            return;
        }
        if (a.phase == Phase.PREFIX) {
            if (time + 1.0E-5f >= a.plan.earlyReleaseAt()) {
                if (a.charged) a.phase = Phase.CHARGE;
                else releaseStage(a);
            } else if (clock.isEnd()) cancel(a.caster);
            return;
        }
        if (a.phase == Phase.CHARGE) {
            if (time + 1.0E-5f >= a.stage.holdAt()) releaseStage(a);
            else if (clock.isEnd()) cancel(a.caster);
            return;
        }
        // A release clip without a cue cannot be timed, so the cast ends.
        SourceStages.Cue cue = SourceStages.cue(a.clip);
        if (cue == null) {
            cancel(a.caster);
            return;
        }
        // Line of sight and payment are checked again at the release moment; if pay refuses, the
        // cast is cancelled before castEntity runs.
        if (!a.paid && time + 1.0E-5f >= cue.release()) {
            if (!a.caster.hasLineOfSight(a.target) || !a.pay.test(cost(a.caster, a.spell.id(), a.power))) {
                cancel(a.caster);
                return;
            }
            a.paid = true;
            context(a, () -> a.spell.castEntity(a.level, a.caster, a.patch, a.hand, a.power));
        }
        // Iterates over a copy because actions may queue more emissions, and checks the cast again
        // because an action may have cancelled it.
        for (Emission emission : List.copyOf(a.emissions)) {
            if (ACTIVE.get(a.caster.getUUID()) != a) return;
            if (time + 1.0E-5f >= emission.at()) {
                a.emissions.remove(emission);
                context(a, emission.action());
            }
        }
        if (a.channel && a.spell instanceof CometAzurSpell beam) {
            if (clock.isEnd()) {
                cancel(a.caster);
                return;
            }
            // The loop clip starts once, when the clip time plus the cue offset reaches the
            // current stage's handoff; its clip then replaces the one owns checks.
            if (!a.loop && a.plan.stage("loop") != null && time + cue.offset() + 1.0E-5f >= a.stage.handoff()) {
                a.loop = true;
                play(a, a.plan.stage("loop"), Phase.RELEASE, false, false);
            }
            channel(a, beam);
        } else if (clock.isEnd()) cancel(a.caster);
    }

    /**
     * The pulse at tick 0 is free because payment already happened at release. With pulseTicks 10,
     * mana is charged at ticks 10, 20 and so on, halved when the casting stack is socketed.
     */
    private static void channel(Active a, CometAzurSpell beam) {
        if (!a.caster.hasLineOfSight(a.target)) {
            cancel(a.caster);
            return;
        }
        boolean pulse = a.channelTicks % beam.pulseTicks() == 0;
        if (pulse && a.channelTicks > 0 && !a.pay.test(beam.pulseCost() * staffFactor(a.caster))) {
            cancel(a.caster);
            return;
        }
        Vec3 direction = CastAim.captureRelease(a.caster, a.hand);
        Vec3 from = SpellFx.handOrigin(a.caster, a.hand);
        // The beam end is the first block collider hit along the aim up to range; fluids are
        // ignored and the caster is excluded.
        Vec3 end = a.level.clip(new net.minecraft.world.level.ClipContext(from,
                from.add(direction.scale(beam.range())),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, a.caster)).getLocation();
        context(a, () -> beam.streamTick(a.level, a.caster, from, end, direction, a.channelTicks));
        // streamTick may have cancelled the cast, so pulsing stops here.
        if (ACTIVE.get(a.caster.getUUID()) != a) return;
        if (pulse) context(a, () -> beam.streamPulse(a.level, a.caster, from, end, direction,
                StreamChannel.targetsAlong(a.level, a.caster, from, end, beam.beamRadius()), a.channelTicks));
        // The channel is capped at 200 ticks, after which it ends and recovery begins.
        if (++a.channelTicks >= 200) endChannel(a.caster);
    }
}
