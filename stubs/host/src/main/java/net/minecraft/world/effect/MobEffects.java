// Stand-in for Minecraft's MobEffects (the game isn't available here): the effects the mod names, working.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    private MobEffects() {}

    /** Deals 1 damage every (base >> amplifier) ticks; poison never takes the last half heart. */
    private static final class Periodic extends MobEffect {
        private final int base;
        private final boolean wither;
        Periodic(int color, int base, boolean wither) { super(MobEffectCategory.HARMFUL, color); this.base = base; this.wither = wither; }
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = base >> amplifier;
            return every <= 0 || duration % every == 0;
        }
        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (wither) entity.hurt(entity.damageSources().wither(), 1f);
            else if (entity.getHealth() > 1f) entity.hurt(entity.damageSources().magic(), 1f);
            return true;
        }
    }

    private static Holder<MobEffect> named(String name, MobEffect effect) {
        effect.descriptionId = "effect.minecraft." + name;
        // A direct holder outside any registry, unlike the game's effects, which are registered
        // references.
        return Holder.direct(effect);
    }

    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = named("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> JUMP = named("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final Holder<MobEffect> POISON = named("poison", new Periodic(0x87A363, 25, false));
    public static final Holder<MobEffect> WITHER = named("wither", new Periodic(0x736156, 40, true));
}
