/*
 * Registers a skill-cast listener on each player's Epic Fight patch whenever the player joins a
 * level. The listener refuses attacks, guards, dodges and other gated skills that would clash with
 * a running spell cast, its animations or a swing lock. When such a skill is allowed through, it
 * ends or cancels the matching cast state. The checks on animation and guard state run on both
 * logical sides, while the swing lock, charge, stream and release checks run only on the server.
 * Swing locks are kept per player UUID and are dropped when they expire, when the player is
 * removed, or on logout.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;
import com.bk.spellcraft.gameasset.SpellAnimations;
import com.bk.spellcraft.staff.StaffCombat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.IdentifierProvider;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillCategories;
import yesman.epicfight.skill.SkillCategory;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Cancels Epic Fight skill casts that would conflict with a spell cast in progress, and ends or
 * cancels the running cast state when a skill is allowed through.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SkillGate {

    /**
     * Fixed owner id for the listener. On every join, listeners under this id are removed before
     * the new one is registered, so a patch never collects duplicates.
     */
    private static final IdentifierProvider LISTENER_ID = IdentifierProvider.constant(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "casting_gate"));

    /** Per-player window during which every gated skill cast is refused. */
    private static final Map<UUID, Lock> SWING_LOCK = new HashMap<>();

    /**
     * Keeps the player reference so the server tick can check removal and level time without a
     * lookup; until is an absolute game time.
     */
    private record Lock(ServerPlayer player, long until) {}

    private SkillGate() {}

    public static void lockSwing(ServerPlayer player, int ticks) {
        // A second call replaces the lock instead of extending it. For example, at game time 1000
        // with ticks 6, gated casts are refused while the time is below 1006.
        SWING_LOCK.put(player.getUUID(), new Lock(player, player.serverLevel().getGameTime() + ticks));
    }

    public static void clearSwing(ServerPlayer player) { SWING_LOCK.remove(player.getUUID()); }

    private static boolean swingLocked(ServerPlayer player) {
        Lock lock = SWING_LOCK.get(player.getUUID());
        // The comparison is strict, so the lock has already lapsed on the exact tick equal to
        // until.
        return lock != null && player.serverLevel().getGameTime() < lock.until;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Players without an Epic Fight patch get no listener at all.
        EpicFightCapabilities.getPlayerPatchAsOptional(player).ifPresent(patch -> {
            patch.getEventListener().removeListenersBelongTo(LISTENER_ID);
            patch.getEventListener().registerEvent(EpicFightEventHooks.Player.CAST_SKILL, castEvent -> {
                SkillCastEvent e = (SkillCastEvent) castEvent;
                Skill skill = e.getSkillContainer().getSkill();
                // A null skill, or any category outside isActiveCategory, passes without any
                // check.
                if (skill == null || !isActiveCategory(skill.getCategory())) return;
                SkillCategory cat = skill.getCategory();
                // Basic and weapon-innate attacks count as slams and face extra refusals below;
                // dodge, mover and identity skills skip those.
                boolean slam = cat == SkillCategories.BASIC_ATTACK || cat == SkillCategories.WEAPON_INNATE;
                PlayerPatch<?> ep = e.getPlayerPatch();
                if (IronCastingAnimations.blocksActions((Player) ep.getOriginal())) { e.cancel(); return; }
                if (slam && IronCastingAnimations.busy((Player) ep.getOriginal())) { e.cancel(); return; }
                if (cat == SkillCategories.GUARD && CastGuard.blocks(ep)) { e.cancel(); return; }
                if (slam && StaffCombat.blocksEfAttack(ep)) { e.cancel(); return; }
                if (slam && (beamPlaying(ep) || signPlaying(ep) || FailedCasting.attackLocked(ep))) {
                    e.cancel(); return;
                }
                // Everything below touches server-side cast state.
                if (e.getPlayerPatch().isLogicalClient()) return;
                ServerPlayer sp = e.getPlayerPatch().getOriginal() instanceof ServerPlayer s ? s : null;
                if (sp == null) return;
                // The swing lock refuses every gated category, including dodge and guard, before
                // any cast state is touched.
                if (swingLocked(sp)) { e.cancel(); return; }
                if (ChargeTracker.charging(sp)) {
                    // While charging a spew spell, slams are refused outright. For other charging
                    // spells, an executable skill that was not cancelled drops the charge.
                    if (slam && ChargeTracker.chargingSpell(sp) instanceof SpewSpell) {
                        e.cancel(); return;
                    }
                    if (e.isExecutable() && !e.isCanceled()) ChargeTracker.cancel(sp);
                } else if (cat == SkillCategories.DODGE) {
                    // Dodge only ends the stream when no charge is in progress, because the checks
                    // form an else-if chain.
                    StreamChannel.endNow(sp);    // a dodge ends the stream right away
                } else if (slam && StreamChannel.inRecovery(sp)) {
                    e.cancel(); return;
                }
                // The staff hook runs only for slams that would really execute, and it is told
                // whether the attack is the weapon-innate one. If it refuses, the cast-release and
                // failed-cast state below stay untouched.
                if (slam && e.isExecutable() && !e.isCanceled() && !StaffCombat.onAttack(sp, cat == SkillCategories.WEAPON_INNATE)) {
                    e.cancel();
                    return;
                }
                // Any gated skill that actually goes ahead ends a pending release and a
                // failed-cast lock.
                if (e.isExecutable() && !e.isCanceled()) { CastRelease.cancel(sp); FailedCasting.cancel(sp); }
                if (slam && e.isExecutable() && !e.isCanceled()) {
                    // Spell attack hooks fire only for slams that survived every refusal above.
                    SpellAttackHooks.fire(sp);
                }
            }, LISTENER_ID);
        });
    }

    /** The skill categories this gate inspects; everything else passes untouched. */
    private static boolean isActiveCategory(SkillCategory cat) {
        return cat == SkillCategories.BASIC_ATTACK
                || cat == SkillCategories.DODGE
                || cat == SkillCategories.WEAPON_INNATE
                || cat == SkillCategories.GUARD
                || cat == SkillCategories.MOVER
                || cat == SkillCategories.IDENTITY;
    }

    /**
     * Either forward staff clip counts as a beam in progress.
     */
    private static boolean beamPlaying(PlayerPatch<?> patch) {
        if (playing(patch, SpellAnimations.STAFF_FORWARD_RIGHT)) return true;
        return playing(patch, SpellAnimations.STAFF_FORWARD_LEFT);
    }

    private static boolean signPlaying(PlayerPatch<?> patch) {
        return playing(patch, SpellAnimations.BUFF);
    }

    private static boolean playing(PlayerPatch<?> patch, AnimationManager.AnimationAccessor<StaticAnimation> accessor) {
        if (accessor == null) return false;
        AnimationPlayer p = patch.getAnimator().getPlayerFor(accessor);
        // A null accessor counts as not playing. Otherwise the layer must still be running and its
        // real animation must be this exact accessor, so another clip on the same layer does not
        // count.
        return p != null && !p.isEnd() && p.getRealAnimation() == accessor;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips building the removeIf iteration on ticks with no locks.
        if (SWING_LOCK.isEmpty()) return;
        // Removing through the values view also removes the map entries; both expired and removed
        // players are pruned.
        SWING_LOCK.values().removeIf(l -> l.player.isRemoved() || l.player.serverLevel().getGameTime() >= l.until);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the lock at once instead of waiting for it to expire.
        SWING_LOCK.remove(event.getEntity().getUUID());
    }
}
