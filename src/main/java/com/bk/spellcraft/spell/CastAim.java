package com.bk.spellcraft.spell;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Cast aim shared by spells and channels. A cast locks its direction when channeling starts,
 * follows the animation until release, and is frozen at release for the rest of the hold.
 *
 * Stored in a synchronized WeakHashMap keyed by the casting entity; a captured {@link Frame}
 * can also be bound to the current thread to stand in for the live caster.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastAim {
    /** Frozen cast facts: direction, feet, eye, level and the focus point. */
    public record Frame(Vec3 direction, Vec3 feet, Vec3 eye, Level level, Double focusY, Vec3 focus) {
        /**
         * Frames built through the shorter constructors carry no focus point and a null focusY.
         */
        public Frame(Vec3 direction, Vec3 feet, Vec3 eye, Level level, Double focusY) {
            this(direction, feet, eye, level, focusY, null);
        }

        public Frame(Vec3 direction, Vec3 feet, Vec3 eye, Level level) {
            this(direction, feet, eye, level, null);
        }
    }
    private record Binding(LivingEntity caster, Frame frame) {}
    /**
     * A bound frame applies only on this thread, and only when the caster is the same instance.
     */
    private static final ThreadLocal<Binding> CONTEXT = new ThreadLocal<>();

    public static Frame snapshot(LivingEntity caster) {
        Binding current = CONTEXT.get();
        // Inside withFrame for this caster, the bound frame wins over any held aim and over live
        // state.
        if (current != null && current.caster() == caster) return current.frame();
        return new Frame(of(caster), caster.position(), caster.getEyePosition(), caster.level(), focusY(caster),
                focus(caster));
    }

    public static void withFrame(LivingEntity caster, Frame frame, Runnable action) {
        // A null frame runs the action unbound.
        if (frame == null) { action.run(); return; }
        Binding previous = CONTEXT.get();
        CONTEXT.set(new Binding(caster, frame));
        try { action.run(); } finally {
            // Restoring the previous binding lets calls nest, and remove leaves no stale binding
            // on the thread.
            if (previous == null) CONTEXT.remove(); else CONTEXT.set(previous);
        }
    }

    public static Vec3 feet(LivingEntity caster) {
        Binding current = CONTEXT.get();
        return current != null && current.caster() == caster ? current.frame().feet() : caster.position();
    }

    public static Vec3 eye(LivingEntity caster) {
        Binding current = CONTEXT.get();
        return current != null && current.caster() == caster ? current.frame().eye() : caster.getEyePosition();
    }

    /** The cast focus point: the bound frame's, the one captured at release while the
     *  aim is still held, or else the live focus of the caster's casting hand. */
    public static Vec3 focus(LivingEntity caster) {
        if (caster == null) return null;
        Binding current = CONTEXT.get();
        if (current != null && current.caster() == caster) return current.frame().focus();
        synchronized (LOCKED) {
            Aim aim = LOCKED.get(caster);
            // Only a released, unexpired aim in the caster's current level supplies the focus. A
            // null focus on that aim is returned as is, with no live fallback.
            if (aim != null && caster.level() == aim.level() && caster.level().getGameTime() <= aim.expires() && aim.released())
                return aim.focus();
        }
        return AnimatedCastPoint.focus(caster, AnimatedCastDirection.hand(caster)).orElse(null);
    }

    /** The height of {@link #focus}, resolved the same way. */
    public static Double focusY(LivingEntity caster) {
        if (caster == null) return null;
        Binding current = CONTEXT.get();
        if (current != null && current.caster() == caster) return current.frame().focusY();
        synchronized (LOCKED) {
            Aim aim = LOCKED.get(caster);
            if (aim != null && caster.level() == aim.level() && caster.level().getGameTime() <= aim.expires() && aim.released())
                return aim.focus() == null ? null : aim.focus().y;
        }
        return AnimatedCastPoint.focus(caster, AnimatedCastDirection.hand(caster)).map(point -> point.y).orElse(null);
    }

    public static Frame captureFrame(LivingEntity caster, Spell.CastHand hand) {
        // captureRelease stores the release focus first (server side only), so the read below
        // picks it up.
        Vec3 direction = captureRelease(caster, hand);
        Vec3 fling;
        synchronized (LOCKED) {
            Aim aim = LOCKED.get(caster);
            fling = aim == null ? null : aim.focus();
        }
        return new Frame(direction, caster.position(), caster.getEyePosition(),
                caster.level(), fling == null ? null : fling.y, fling);
    }

    private record Aim(Vec3 dir, long expires, Level level, Spell.CastHand hand, boolean released, Vec3 focus) {}
    /**
     * Weak keys let discarded casters drop out. Every access must hold the LOCKED monitor.
     */
    private static final Map<LivingEntity, Aim> LOCKED = new WeakHashMap<>();
    /**
     * At 20 ticks per second, 80 ticks is 4 s. An aim locked at game time 1000 holds through 1080.
     */
    private static final int HOLD_TICKS = 80; // ~4s — a sustained channel

    private CastAim() {}

    /** Freeze the aim at channel start. No-op off the logical server. */
    public static void lock(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide) return;
        Spell.CastHand hand = AnimatedCastDirection.hand(caster);
        synchronized (LOCKED) {
            // Replaces any existing aim, a released one included, with an unreleased aim that has
            // no focus.
            LOCKED.put(caster, new Aim(AnimatedCastDirection.of(caster, hand),
                    caster.level().getGameTime() + HOLD_TICKS, caster.level(), hand, false, null));
        }
    }

    /** Extend a held aim's expiry without changing its direction, hand or focus;
     *  locks a fresh aim when there is none in the caster's level. */
    public static void renew(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide) return;
        synchronized (LOCKED) {
            Aim previous = LOCKED.get(caster);
            if (previous != null && previous.level() == caster.level()) {
                LOCKED.put(caster, new Aim(previous.dir(), caster.level().getGameTime() + HOLD_TICKS,
                        previous.level(), previous.hand(), previous.released(), previous.focus()));
            } else {
                // lock takes the LOCKED monitor again. Java monitors are reentrant, so this does
                // not block.
                lock(caster);
            }
        }
    }

    /**
     * Freeze the cast direction and focus at release for the given hand, so later reads
     * use the release aim rather than the live view.
     */
    public static Vec3 captureRelease(LivingEntity caster, Spell.CastHand hand) {
        // While a planted cast is active, turn the player to the view yaw before sampling.
        if (caster instanceof ServerPlayer serverPlayer) {
            ServerPlayerPatch plantPatch = EpicFightCapabilities.getServerPlayerPatch(serverPlayer);
            // Turning first makes the sampled direction follow the view yaw instead of the planted
            // pose.
            if (PlantedCastFacing.active(plantPatch))
                PlantedCastFacing.turn(
                        serverPlayer, plantPatch, serverPlayer.getYRot());
        }
        Vec3 direction = AnimatedCastDirection.of(caster, hand);
        // On the client the direction is only returned, and nothing is stored.
        if (caster != null && !caster.level().isClientSide) {
            synchronized (LOCKED) {
                LOCKED.put(caster, new Aim(direction, caster.level().getGameTime() + HOLD_TICKS,
                        caster.level(), hand, true, AnimatedCastPoint.focus(caster, hand).orElse(null)));
            }
        }
        return direction;
    }

    /** Expire aims of dead, moved or timed-out casters; unreleased aims keep following
     *  the animation each tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        synchronized (LOCKED) {
            Iterator<Map.Entry<LivingEntity, Aim>> entries = LOCKED.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<LivingEntity, Aim> entry = entries.next();
                LivingEntity caster = entry.getKey();
                Aim aim = entry.getValue();
                // Dead casters, level changes and timed-out aims are dropped through the iterator.
                // Unreleased aims get a fresh direction each tick, and setValue is safe
                // mid-iteration.
                if (caster == null || !caster.isAlive() || caster.level() != aim.level()
                        || caster.level().getGameTime() > aim.expires()) entries.remove();
                else if (!aim.released()) // released aims stay frozen
                    entry.setValue(new Aim(AnimatedCastDirection.of(caster, aim.hand()),
                            aim.expires(), aim.level(), aim.hand(), false, null));
            }
        }
    }

    public static Vec3 of(LivingEntity caster) {
        // (0, 0, 1) matches AnimatedCastDirection's null fallback.
        if (caster == null) return new Vec3(0, 0, 1); // defensive: never NPE the caller
        Binding current = CONTEXT.get();
        if (current != null && current.caster() == caster) return current.frame().direction();
        synchronized (LOCKED) {
            Aim aim = LOCKED.get(caster);
            // Any held aim, released or not, overrides the live facing until it expires.
            if (aim != null && caster.level() == aim.level()
                    && caster.level().getGameTime() <= aim.expires()) return aim.dir();
        }
        // No held aim: use the live facing of the caster's casting hand.
        return AnimatedCastDirection.of(caster, AnimatedCastDirection.hand(caster));
    }
}
