/*
 * Watches one staged spell cast per caster and plays the takeoff cue once, when the caster leaves
 * the ground while the animation shows the lift. startEntity records a Pending with a snapshot of
 * the held items, position and a TakeoffGate, keyed by the caster's UUID. Each post server tick
 * checks the entry's validity and visible lift and feeds both with the height into the gate, which
 * plays the cue at most once. The entry is dropped when it becomes invalid or the gate finishes.
 * Logout and server stop also clear entries.
 */
package com.bk.spellcraft.vfx;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.Spell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Plays the takeoff cue once a staged cast leaves the ground and its
 * animation shows the lift.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SpellTakeoffSound {
    private static final class Pending {
        final LivingEntity player;
        final ServerLevel level;
        final SourceStages.Plan plan;
        final ItemStack main;
        final ItemStack off;
        final TakeoffGate gate;
        final long expires;
        Vec3 previous;

        Pending(LivingEntity player, SourceStages.Plan plan) {
            this.player = player;
            this.level = (ServerLevel) player.level();
            this.plan = plan;
            // The held items are copied so that valid() can tell when the caster swaps or changes
            // an item mid-cast.
            this.main = player.getMainHandItem().copy();
            this.off = player.getOffhandItem().copy();
            // A caster who is already airborne gets a gate that is finished from the start.
            this.gate = new TakeoffGate(player.onGround(), player.getY());
            this.previous = player.position();
            // The watch lapses 1,200 game ticks after it starts, even if the caster never lifts
            // off.
            this.expires = level.getGameTime() + 1_200L;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean visibleLift() {
            LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(
                    player, LivingEntityPatch.class);
            if (patch == null) return false;
            AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
            // Blend or link animations between clips don't count as showing the lift.
            if (clock == null
                    || ((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()
                    || !(clock.getRealAnimation()
                            instanceof AnimationManager.AnimationAccessor<?> accessor)) return false;
            SourceStages.Cue cue = SourceStages.cue(accessor);
            // While still in the plan's launch stage the lift is not yet visible.
            if (cue == null || cue.stage() == plan.stage("launch")) return false;
            // Any later stage counts at once, but the fire stage counts only after 0.15 of offset
            // plus elapsed time. For example offset 0.1 with elapsed 0.04 gives 0.14 and waits,
            // while elapsed 0.05 passes; the small epsilon absorbs float rounding.
            return cue.stage() != plan.stage("fire")
                    || cue.offset() + clock.getElapsedTime() + 1.0e-5
                    >= 0.15f;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean valid() {
            if (!player.isAlive() || player.isRemoved()
                    || (ServerLevel) player.level() != level
                    || level.getGameTime() > expires) return false;
            if (player instanceof ServerPlayer sp
                    && !CastingMode.enabled(sp)) return false;
            // A squared distance above 16 means the caster moved more than 4 blocks since the last
            // tick, which ends the watch.
            if (!ItemStack.isSameItemSameComponents(main, player.getMainHandItem())
                    || !ItemStack.isSameItemSameComponents(off, player.getOffhandItem())
                    || player.position().distanceToSqr(previous) > 16.0) return false;
            LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(
                    player, LivingEntityPatch.class);
            if (patch == null) return false;
            AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
            if (clock == null || clock.isEnd()
                    || !(clock.getRealAnimation()
                            instanceof AnimationManager.AnimationAccessor<?> accessor)) return false;
            SourceStages.Cue cue = SourceStages.cue(accessor);
            // The current animation must belong to one of this plan's stages, so switching to an
            // unrelated animation cancels the watch.
            return cue != null && plan.stages().containsValue(cue.stage());
        }
    }

    /**
     * Keyed by UUID, so each caster has at most one watch.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private SpellTakeoffSound() {}

    public static void start(ServerPlayer caster, Spell spell, Spell.CastHand hand) {
        startEntity(caster, spell, hand);
    }

    /** Starts watching a grounded caster for takeoff; only messmers_orb is tracked. */
    public static void startEntity(LivingEntity caster, Spell spell, Spell.CastHand hand) {
        if (caster == null) return;
        // Any earlier watch is dropped first, even when the new spell isn't tracked.
        PENDING.remove(caster.getUUID());
        SourceStages.Plan plan = null;
        if (caster.isAlive() && caster.onGround() && spell != null
                && "messmers_orb".equals(spell.id())) {
            plan = SourceStages.of(spell, hand);
        }
        if (plan == null) return;
        PENDING.put(caster.getUUID(), new Pending(caster, plan));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            LivingEntity player = pending.player;
            // Validity is computed once and used both by the gate and for removal, so an invalid
            // entry ends the gate and leaves the map on the same tick.
            boolean valid = pending.valid();
            if (pending.gate.advance(player.onGround(), player.getY(), valid,
                    pending.visibleLift())) {
                // The cue plays one block above the caster's feet.
                pending.level.playSound(null, player.getX(), player.getY() + 1.0D,
                        player.getZ(), ReviewedSpellSounds.takeoff(),
                        SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            // The position is updated after the checks, so the next tick's distance test compares
            // two consecutive ticks.
            pending.previous = player.position();
            // Removal goes through the iterator so the map can be changed while it is being
            // iterated.
            if (!valid || pending.gate.finished()) it.remove();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { PENDING.clear(); }
}
