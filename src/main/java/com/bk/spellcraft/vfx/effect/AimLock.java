package com.bk.spellcraft.vfx.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Freezes a caster's facing at the moment they cast.
 *
 * <p>Effects that are laid out around the caster over several ticks read the captured yaw instead
 * of {@code getYRot()}, so they stay anchored to the direction the caster faced when the cast
 * started.
 *
 * <p>Entries lapse after {@link #HOLD_TICKS} game ticks, after which the caster's current yaw is
 * used again.
 */
public final class AimLock {
    private static final int HOLD_TICKS = 60;

    private AimLock() {

    }

    private record Aim(float yaw, long expires) {

    }

    /**
     * Weak keys let a caster's entry disappear once nothing else holds the entity. WeakHashMap is
     * not thread-safe, so every access locks on the map.
     */
    private static final Map<LivingEntity, Aim> LOCKED = new WeakHashMap<>();

    /** Caster → server game-time at which a deferred {@link #capture} should fire. */
    private static final Map<LivingEntity, Long> PENDING = new WeakHashMap<>();

    /**
     * Freeze {@code caster}'s current head yaw so {@link #yawOr} and {@link #consume} return it.
     * No-op on the client.
     */
    public static void capture(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide) {
            return;
        }
        synchronized (LOCKED) {
            // This stores head yaw, while the fallback reads body yaw. Captured at game time 1000,
            // it stays readable through 1060.
            LOCKED.put(caster, new Aim(caster.getYHeadRot(), caster.level().getGameTime() + HOLD_TICKS));
        }
    }

    /**
     * Capture {@code delayTicks} server game-ticks from now; captures immediately when the delay is
     * zero or negative. No-op on the client.
     */
    public static void captureIn(LivingEntity caster, int delayTicks) {
        if (caster == null || caster.level().isClientSide) {
            return;
        }
        if (delayTicks <= 0) {
            capture(caster);
            return;
        }
        synchronized (PENDING) {
            // A second call before the first fires replaces the earlier time rather than queueing
            // another capture.
            PENDING.put(caster, caster.level().getGameTime() + delayTicks);
        }
    }

    /** Yaw captured for {@code caster} recently, or their current yaw if nothing was. */
    public static float yawOr(LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        synchronized (LOCKED) {
            var aim = LOCKED.get(caster);
            // Inclusive check: an entry expiring at 1060 is still used on tick 1060 and ignored
            // from 1061.
            if (aim != null && caster.level().getGameTime() <= aim.expires()) {
                return aim.yaw();
            }
        }
        return caster.getYRot();
    }

    /** {@link #yawOr} that also forgets the capture, for callers that fire once and stop. */
    public static float consume(LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        synchronized (LOCKED) {
            // Removed even when expired, so a stale entry is cleared either way.
            var aim = LOCKED.remove(caster);
            if (aim != null && caster.level().getGameTime() <= aim.expires()) {
                return aim.yaw();
            }
        }
        return caster.getYRot();
    }

    /**
     * HIGHEST runs this ahead of default-priority listeners of the same event, such as
     * EffectTicker, so they see captures due this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(ServerTickEvent.Post event) {
        List<LivingEntity> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            var it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                var caster = e.getKey();
                // Dead casters are dropped without being captured.
                if (caster == null || !caster.isAlive()) {
                    it.remove();
                    continue;
                }
                // Uses each caster's own level time, so a delay of 5 set at time 100 fires on the
                // first tick at or after 105.
                if (caster.level().getGameTime() >= e.getValue()) {
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(caster);
                    it.remove();
                }
            }
        }
        // Captured outside the PENDING lock, since capture takes the LOCKED lock.
        if (due != null) {
            for (var caster : due) {
                capture(caster);
            }
        }
    }
}
