// Stand-in for Epic Fight's WeaponCapability (Epic Fight isn't available here): per style, a combo, living-motion
// animations, an innate skill and attribute modifiers; the style comes from the style provider.
package yesman.epicfight.world.capabilities.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class WeaponCapability extends CapabilityItem {
    private final Function<LivingEntityPatch<?>, Style> styleProvider;
    private final Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>> combos;
    private final Map<Style, Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>>> livingMotions;
    private final Map<Style, Function<ItemStack, Skill>> innateSkills;
    private final Map<Style, List<Map.Entry<Holder<Attribute>, AttributeModifier>>> attributes;
    @Nullable private final Collider collider;
    private final boolean canBePlacedOffhand;

    protected WeaponCapability(Builder b) {
        super(b);
        combos = b.combos;
        livingMotions = b.livingMotions;
        innateSkills = b.innateSkills;
        attributes = b.attributes;
        collider = b.collider;
        canBePlacedOffhand = b.canBePlacedOffhand;
        Style first = combos.keySet().stream().findFirst().orElse(null);
        // With no style provider given, this stub uses the first style passed to newStyleCombo.
        // With no combos at all that style is null, so every lookup falls to its empty default.
        // Epic Fight's builder defaults to the one-hand style.
        styleProvider = b.styleProvider != null ? b.styleProvider : patch -> first;
    }

    public static Builder builder() { return new Builder(); }

    @Override @Nullable public Style getStyle(LivingEntityPatch<?> patch) { return styleProvider.apply(patch); }

    @Override
    public List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> getAutoAttackMotion(LivingEntityPatch<?> patch) {
        return combos.getOrDefault(getStyle(patch), List.of());
    }

    @Override
    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getLivingMotion(LivingEntityPatch<?> patch, LivingMotion motion) {
        return livingMotions.getOrDefault(getStyle(patch), Map.of()).get(motion);
    }

    @Override
    public Skill getInnateSkill(LivingEntityPatch<?> patch, ItemStack stack) {
        Function<ItemStack, Skill> skill = innateSkills.get(getStyle(patch));
        return skill == null ? null : skill.apply(stack);
    }

    public List<Map.Entry<Holder<Attribute>, AttributeModifier>> getAttributeModifiers(Style style) {
        return attributes.getOrDefault(style, List.of());
    }

    @Nullable public Collider getWeaponCollider() { return collider; }
    public boolean canBePlacedOffhand() { return canBePlacedOffhand; }

    public static class Builder extends CapabilityItem.Builder {
        private Function<LivingEntityPatch<?>, Style> styleProvider;
        private final Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>> combos = new LinkedHashMap<>();
        private final Map<Style, Map<LivingMotion, AnimationManager.AnimationAccessor<? extends StaticAnimation>>> livingMotions = new HashMap<>();
        private final Map<Style, Function<ItemStack, Skill>> innateSkills = new HashMap<>();
        private final Map<Style, List<Map.Entry<Holder<Attribute>, AttributeModifier>>> attributes = new HashMap<>();
        private Collider collider;
        private boolean canBePlacedOffhand = true;

        @Override public Builder category(WeaponCategory category) { super.category(category); return this; }
        public Builder styleProvider(Function<LivingEntityPatch<?>, Style> styleProvider) { this.styleProvider = styleProvider; return this; }
        public Builder collider(Collider collider) { this.collider = collider; return this; }
        public Builder canBePlacedOffhand(boolean canBePlacedOffhand) { this.canBePlacedOffhand = canBePlacedOffhand; return this; }

        @SafeVarargs
        public final Builder newStyleCombo(Style style, AnimationManager.AnimationAccessor<? extends AttackAnimation>... combo) {
            combos.put(style, java.util.Arrays.asList(combo.clone()));
            return this;
        }

        public Builder livingMotionModifier(Style style, LivingMotion motion, AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
            livingMotions.computeIfAbsent(style, s -> new HashMap<>()).put(motion, animation);
            return this;
        }

        public Builder innateSkill(Style style, Function<ItemStack, Skill> skill) { innateSkills.put(style, skill); return this; }

        public Builder addStyleAttibutes(Style style, Holder<Attribute> attribute, AttributeModifier modifier) {
            attributes.computeIfAbsent(style, s -> new ArrayList<>()).add(Map.entry(attribute, modifier));
            return this;
        }

        @Override public WeaponCapability build() { return new WeaponCapability(this); }
    }
}
