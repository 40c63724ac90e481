// Stand-in for Minecraft's MobEffect (the game isn't available here): category, attribute modifiers, periodic tick.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private record Template(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {}

    private final MobEffectCategory category;
    private final int color;
    private final List<Template> modifiers = new ArrayList<>();
    /**
     * Stays "effect.unnamed" unless MobEffects sets it; the game derives the id from the effect's
     * registry name.
     */
    String descriptionId = "effect.unnamed";

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public String getDescriptionId() { return descriptionId; }
    @Override public String toString() { return descriptionId; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.add(new Template(attribute, id, amount, operation));
        return this;
    }

    /** Applies this effect's attribute modifiers, scaled by amplifier + 1 (replacing any earlier ones). */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (Template t : modifiers) {
            AttributeInstance inst = entity.getAttribute(t.attribute());
            if (inst == null) continue;
            inst.removeModifier(t.id());
            inst.addTransientModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (Template t : modifiers) {
            AttributeInstance inst = entity.getAttribute(t.attribute());
            if (inst != null) inst.removeModifier(t.id());
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Returns false when the effect should end now. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
}
