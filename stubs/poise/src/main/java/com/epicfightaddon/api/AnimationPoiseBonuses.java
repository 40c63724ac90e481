// Stand-in for Poise & Stance's AnimationPoiseBonuses (the add-on isn't available here): keeps the registered contexts.
package com.epicfightaddon.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class AnimationPoiseBonuses {
    private static final Map<ResourceLocation, Function<LivingEntity, Bonus>> CONTEXTS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private AnimationPoiseBonuses() {
    }

    /** Extra poise and hyper armour granted while the context applies to an entity. */
    public record Bonus(double extraPoise, boolean hyperArmor) {
    }

    /** A later registration under the same id replaces the earlier one. */
    public static void registerExactContext(ResourceLocation id, Function<LivingEntity, Bonus> bonus) {
        CONTEXTS.put(id, bonus);
    }

    /** Every registered context, in registration order. */
    public static Map<ResourceLocation, Function<LivingEntity, Bonus>> contexts() {
        synchronized (CONTEXTS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(CONTEXTS));
        }
    }

    /** The context's bonus for the entity now, or null when it has none or no such context exists. */
    public static Bonus bonus(ResourceLocation id, LivingEntity entity) {
        Function<LivingEntity, Bonus> context = CONTEXTS.get(id);
        return context == null ? null : context.apply(entity);
    }
}
