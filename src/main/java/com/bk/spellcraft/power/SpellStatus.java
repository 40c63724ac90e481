package com.bk.spellcraft.power;

import com.bk.spellcraft.SpellCraftMod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/**
 * Blood buildup from spells. Uses the Armaments status API when that mod is loaded, otherwise a local
 * decaying buildup that deals damage and halves healing for a while once it fills.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SpellStatus {
    private SpellStatus() {
    }

    private static final float BLEED_LIMIT = 30.0F;
    private static final float BLEED_DECAY = 1.0F;
    /** 2 s per point, so 30 is sixty seconds without buildup. */
    private static final long DECAY_PERIOD = 40L;
    /**
     * Times are in game ticks. IMMUNITY and WOUND each last 100 ticks.
     */
    private static final long IMMUNITY = 100L;
    private static final long WOUND = 100L;

    private static final class Blood {
        float buildup;
        long lastDecay;
        long immuneUntil;
        long woundUntil;
    }

    /**
     * Weak keys let entries go once an entity is no longer referenced.
     */
    private static final Map<LivingEntity, Blood> BLOOD = new WeakHashMap<>();

    private static boolean resolved;
    private static boolean armaments;
    private static Method add;
    private static Object bleeding;

    /** Looks up the Armaments status API by reflection, once. */
    private static void resolve() {
        // The flag is set before the lookup, so a failed lookup is never retried.
        if (resolved) return;
        resolved = true;
        armaments = ModList.get().isLoaded("er_animations");
        if (!armaments) return;
        try {
            ClassLoader loader = SpellStatus.class.getClassLoader();
            Class<?> type = Class.forName("com.er.status.StatusType", false, loader);
            bleeding = type.getField("BLEEDING").get(null);
            Class<?> engine = Class.forName("com.er.status.StatusBuildup", false, loader);
            add = engine.getMethod("add", LivingEntity.class, LivingEntity.class, type, float.class, boolean.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError suspectSignature) {
            SpellCraftMod.LOGGER.warn("Armaments blood buildup API unavailable; no second meter will be opened",
                    suspectSignature);
        }
    }

    /** Adds {@code amount} blood buildup to the target. */
    public static void bleed(LivingEntity target, LivingEntity source, float amount) {
        if (target == null || !target.isAlive() || target.level().isClientSide
                || !Float.isFinite(amount) || amount <= 0F) return;

        resolve();
        if (armaments) {
            // With Armaments loaded but its API unusable, buildup is dropped rather than tracked
            // locally.
            if (add == null) return;
            try {
                // With Armaments present, all buildup goes through its meter.
                add.invoke(null, target, source, bleeding, amount, false);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
                // After the first failure, every later call returns here without buildup.
                add = null;
                SpellCraftMod.LOGGER.warn("Armaments blood buildup failed; further calls disabled for this run", failed);
            }
            return;
        }

        long now = target.level().getGameTime();
        // A new entry starts its decay clock at the current tick.
        Blood blood = BLOOD.computeIfAbsent(target, ignored -> {
            Blood created = new Blood();
            created.lastDecay = now;
            return created;
        });
        // While immune after a burst, all buildup is ignored.
        if (now < blood.immuneUntil) return;

        // For example, 100 ticks since the last decay gives 2 steps. Buildup drops by 2, and
        // lastDecay moves ahead 80 ticks, keeping the 20-tick remainder. Max guards against time
        // going backwards.
        long decaySteps = Math.max(0L, now - blood.lastDecay) / DECAY_PERIOD;
        blood.buildup = Math.max(0F, blood.buildup - decaySteps * BLEED_DECAY);
        blood.lastDecay += decaySteps * DECAY_PERIOD;
        // Once the meter is empty, the clock restarts so idle time is not banked for later decay.
        if (blood.buildup == 0F) blood.lastDecay = now;

        blood.buildup += amount;
        if (blood.buildup < BLEED_LIMIT) return;

        // Reaching 30 empties the meter and starts immunity.
        blood.buildup = 0F;
        blood.immuneUntil = now + IMMUNITY;
        // Clear hurt invulnerability so the burst damage always lands.
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source == null ? target.damageSources().magic() : target.damageSources().indirectMagic(source, source),
                12F + target.getMaxHealth() * 0.05F);
        // A wound is only applied if the damage landed.
        blood.woundUntil = hurt ? now + WOUND : now;
    }

    /** Halves healing while a wound from a filled buildup is active. */
    @SubscribeEvent
    public static void healing(LivingHealEvent event) {
        if (event.getEntity().level().isClientSide) return;
        Blood blood = BLOOD.get(event.getEntity());
        // The wound ends when game time reaches woundUntil.
        if (blood == null || event.getEntity().level().getGameTime() >= blood.woundUntil) return;
        event.setAmount(event.getAmount() * 0.5F);
    }

}
