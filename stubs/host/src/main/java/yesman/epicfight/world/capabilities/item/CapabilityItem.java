// Stand-in for Epic Fight's CapabilityItem (Epic Fight isn't available here): what Epic Fight knows of an item;
// EMPTY for items without a preset.
package yesman.epicfight.world.capabilities.item;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class CapabilityItem {
    public static final CapabilityItem EMPTY = new CapabilityItem(new Builder());

    public enum WeaponCategories implements WeaponCategory {
        NOT_WEAPON, AXE, FIST, GREATSWORD, HOE, PICKAXE, SHOVEL, SWORD, UCHIGATANA, SPEAR, TACHI, TRIDENT, LONGSWORD, DAGGER, SHIELD, RANGED;

        private final int universalOrdinal;

        WeaponCategories() { universalOrdinal = WeaponCategory.ENUM_MANAGER.assign(this); }

        @Override public int universalOrdinal() { return universalOrdinal; }
    }

    public enum Styles implements Style {
        COMMON, ONE_HAND, TWO_HAND;

        private final int universalOrdinal;

        Styles() { universalOrdinal = Style.ENUM_MANAGER.assign(this); }

        @Override public int universalOrdinal() { return universalOrdinal; }
        @Override public boolean canUseOffhand() { return this != TWO_HAND; }
    }

    protected final WeaponCategory weaponCategory;

    protected CapabilityItem(Builder builder) { weaponCategory = builder.category; }

    public WeaponCategory getWeaponCategory() { return weaponCategory; }
    @Nullable public Style getStyle(LivingEntityPatch<?> patch) { return null; }
    public List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> getAutoAttackMotion(LivingEntityPatch<?> patch) { return List.of(); }
    @Nullable public AnimationManager.AnimationAccessor<? extends StaticAnimation> getLivingMotion(LivingEntityPatch<?> patch, LivingMotion motion) { return null; }
    @Nullable public Skill getInnateSkill(LivingEntityPatch<?> patch, ItemStack stack) { return null; }

    public static class Builder {
        protected WeaponCategory category = WeaponCategories.NOT_WEAPON;

        public Builder category(WeaponCategory category) { this.category = category; return this; }
        public CapabilityItem build() { return new CapabilityItem(this); }
    }
}
