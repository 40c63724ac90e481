/*
 * Builds the EpicFight weapon capability for staves and registers that builder under PRESET
 * through register. build sets a staff category, a spear collider, an off-hand rule, and a plain
 * staff style with spear animations and an attack speed. It then adds the Carian form styles from
 * CarianStyles or EfCarianStyles, depending on whether ArmamentsLink reports Armaments. EpicFight
 * asks styleOf for the style, which follows the Carian form of the main-hand item.
 */
package com.bk.spellcraft.staff;

import com.bk.spellcraft.compat.ArmamentsLink;
import com.bk.spellcraft.item.StaffItem;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.event.types.registry.WeaponCapabilityPresetRegistryEvent;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.ColliderPreset;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.Style;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * The EpicFight weapon preset for staves: the plain staff style plus the
 * Carian form styles.
 */
public final class StaffCapability {

    public static final ResourceLocation PRESET = ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "staff");

    /** Attack speed of the plain staff style. */
    private static final float STAFF_ATTACK_SPEED = 1.6F;
    static final UUID STAFF_SPEED_UUID = UUID.fromString("5e1c2a70-3b2f-4d0e-9a8c-1f2b3c4d5e01");

    private StaffCapability() {}

    public static void register(WeaponCapabilityPresetRegistryEvent event) {
        // Only a reference to build is stored, so no builder is made during registration.
        event.getTypeEntry().put(PRESET, StaffCapability::build);
    }

    private static CapabilityItem.Builder build(Item item) {
        // Any item that is not a StaffItem may go in the off hand, and a StaffItem may go there
        // unless isSeal is true. The plain combo lists the one-handed spear swing twice, so the
        // chain repeats it before the dash and the air slash.
        var base = WeaponCapability.builder()
                .category(StaffCategory.STAFF)
                .collider(ColliderPreset.SPEAR)
                // A seal may not go in the off hand.
                .canBePlacedOffhand(!(item instanceof StaffItem s) || !s.isSeal())
                .styleProvider(StaffCapability::styleOf)
                .newStyleCombo(StaffStyles.STAFF,
                        new AnimationManager.AnimationAccessor[]{
                                Animations.SPEAR_ONEHAND_AUTO,
                                Animations.SPEAR_ONEHAND_AUTO,
                                Animations.SPEAR_DASH,
                                Animations.SPEAR_ONEHAND_AIR_SLASH})
                .livingMotionModifier(StaffStyles.STAFF, LivingMotions.IDLE,  Animations.BIPED_HOLD_SPEAR)
                .livingMotionModifier(StaffStyles.STAFF, LivingMotions.WALK,  Animations.BIPED_WALK_SPEAR)
                .livingMotionModifier(StaffStyles.STAFF, LivingMotions.CHASE, Animations.BIPED_WALK_SPEAR)
                .livingMotionModifier(StaffStyles.STAFF, LivingMotions.RUN,   Animations.BIPED_RUN_SPEAR)
                .addStyleAttibutes(StaffStyles.STAFF, Attributes.ATTACK_SPEED, speedModifier(STAFF_SPEED_UUID, "staff attack speed", STAFF_ATTACK_SPEED));
        // Carian form styles: Armaments' animations when present, EpicFight's otherwise.
        if (ArmamentsLink.present()) {
            CarianStyles.apply(base);
        } else {
            EfCarianStyles.apply(base);
        }
        return base;
    }

    /** The style of the main-hand item's Carian form, or the plain staff style. */
    static Style styleOf(LivingEntityPatch<?> patch) {
        // A null patch or a null wrapped entity falls back to the plain staff style instead of
        // failing.
        if (patch == null || patch.getOriginal() == null) return StaffStyles.STAFF;
        ItemStack main = ((LivingEntity) patch.getOriginal()).getMainHandItem();
        CarianForm form = CarianForm.of(main);
        // Items with no Carian form, where CarianForm.of gives null, also get the plain staff
        // style.
        return form != null ? form.style() : StaffStyles.STAFF;
    }

    /** Attack speed modifier that brings the base speed of 4 to the given rate. */
    static AttributeModifier speedModifier(UUID id, String purpose, float rate) {
        // Adds rate - 4.0 to attack speed, so a STAFF_ATTACK_SPEED of 1.6 gives -2.4 and a base of
        // 4 ends at 1.6. The value is positive for rates above 4.
        return new AttributeModifier(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "staff_speed"),
                rate - 4.0D, AttributeModifier.Operation.ADD_VALUE);
    }
}
