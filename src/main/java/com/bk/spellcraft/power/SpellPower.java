package com.bk.spellcraft.power;

import com.bk.spellcraft.registry.SpellTags;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Spell power factor of a caster, from the held catalyst, the socket state and the current cast stage.
 */
public final class SpellPower {
    private static final float STAFF_FACTOR = 1.25F;
    public static final float BALANCE = 0.5F;

    private static final float SOCKET_FACTOR = 1.15F;
    // casters whose current cast comes from a socket
    private static final Set<UUID> SOCKET_CASTERS = ConcurrentHashMap.newKeySet();

    public static void socketCast(LivingEntity caster, boolean on) {
        if (on) SOCKET_CASTERS.add(caster.getUUID());
        else SOCKET_CASTERS.remove(caster.getUUID());
    }

    private SpellPower() {
    }

    /** The cast stage of the spell currently being processed on this thread. */
    private static final ThreadLocal<Integer> STAGE = ThreadLocal.withInitial(() -> 1);

    /** Sets the current stage; stages below 1 are raised to 1. */
    public static void stage(int stage) {
        STAGE.set(Math.max(1, stage));
    }

    public static int stage() {
        return STAGE.get();
    }

    /** Runs the body with the given stage, restoring the previous stage afterwards. */
    public static void withStage(int stage, Runnable body) {
        int previous = STAGE.get();
        try {
            stage(stage);
            body.run();
        } finally {
            // Restores the raw previous value, which was already clamped or was the initial 1.
            STAGE.set(previous);
        }
    }

    /** Bonus for casts at stage 3 or higher. */
    public static float stageFactor() {
        // Stages 1 and 2 give 1.0.
        return STAGE.get() >= 3 ? 1.2F : 1.0F;
    }

    /**
     * Examples: no catalyst at stage 1 gives 0.5, a staff gives 0.625, and a staff from a socket
     * gives 0.71875. Stage 3 multiplies each by 1.2. The socket bonus needs a staff or seal in
     * hand.
     */
    public static float factor(LivingEntity caster) {
        if (caster == null) {
            return 1.0F;
        }

        // Staves and seals in either hand boost spell power.
        boolean staff = caster.getMainHandItem().is(SpellTags.STAVES)
                || caster.getOffhandItem().is(SpellTags.STAVES)
                || caster.getMainHandItem().is(SpellTags.SEALS)
                || caster.getOffhandItem().is(SpellTags.SEALS);
        if (!staff) return BALANCE * stageFactor();

        return BALANCE * stageFactor()
                * (SOCKET_CASTERS.contains(caster.getUUID()) ? STAFF_FACTOR * SOCKET_FACTOR : STAFF_FACTOR);
    }
}
