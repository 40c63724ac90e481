/*
 * Adds four Carian form styles to a staff weapon builder, using EpicFight's stock sword,
 * dual-sword, longsword and greatsword animations. Each style gets a combo array, an innate skill
 * and, for three of them, idle, walk, chase and run overrides. Each combo array lists its chain
 * swings first, then the dash, then the air slash. After the combos, a loop gives every
 * CarianForm's style an attack speed modifier taken from its blade.
 */
package com.bk.spellcraft.staff;

import java.util.Locale;

import net.minecraft.world.entity.ai.attributes.Attributes;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.registry.entries.EpicFightSkills;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * Carian form styles built from EpicFight's own weapon animations, used when
 * Armaments is not present.
 */
final class EfCarianStyles {

    private EfCarianStyles() {}

    /**
     * Changes the builder it is given and returns nothing. StaffCapability.build passes its own
     * builder here, after the plain staff style is set, when ArmamentsLink reports that Armaments
     * is absent.
     */
    static void apply(WeaponCapability.Builder b) {
        // Duelist gets only a combo and an innate skill, with no living-motion overrides.
        b.newStyleCombo(StaffStyles.CARIAN_DUELIST,
                        new AnimationManager.AnimationAccessor[]{
                                Animations.SWORD_AUTO1, Animations.SWORD_AUTO2, Animations.SWORD_AUTO3,
                                Animations.SWORD_DASH, Animations.SWORD_AIR_SLASH})
         .innateSkill(StaffStyles.CARIAN_DUELIST, item -> EpicFightSkills.SWEEPING_EDGE.get());

        // Assassin uses dual-sword swings, and walking and chasing share the two-handed walk.
        b.newStyleCombo(StaffStyles.CARIAN_ASSASSIN,
                        new AnimationManager.AnimationAccessor[]{
                                Animations.SWORD_DUAL_AUTO1, Animations.SWORD_DUAL_AUTO2, Animations.SWORD_DUAL_AUTO3,
                                Animations.SWORD_DUAL_DASH, Animations.SWORD_DUAL_AIR_SLASH})
         .livingMotionModifier(StaffStyles.CARIAN_ASSASSIN, LivingMotions.IDLE,  Animations.BIPED_HOLD_DUAL_WEAPON)
         .livingMotionModifier(StaffStyles.CARIAN_ASSASSIN, LivingMotions.WALK,  Animations.BIPED_WALK_TWOHAND)
         .livingMotionModifier(StaffStyles.CARIAN_ASSASSIN, LivingMotions.CHASE, Animations.BIPED_WALK_TWOHAND)
         .livingMotionModifier(StaffStyles.CARIAN_ASSASSIN, LivingMotions.RUN,   Animations.BIPED_RUN_DUAL)
         .innateSkill(StaffStyles.CARIAN_ASSASSIN, item -> EpicFightSkills.DANCING_EDGE.get());

        b.newStyleCombo(StaffStyles.CARIAN_QUEENSGUARD,
                        new AnimationManager.AnimationAccessor[]{
                                Animations.LONGSWORD_AUTO1, Animations.LONGSWORD_AUTO2, Animations.LONGSWORD_AUTO3,
                                Animations.LONGSWORD_DASH, Animations.LONGSWORD_AIR_SLASH})
         .livingMotionModifier(StaffStyles.CARIAN_QUEENSGUARD, LivingMotions.IDLE,  Animations.BIPED_HOLD_LONGSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_QUEENSGUARD, LivingMotions.WALK,  Animations.BIPED_WALK_LONGSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_QUEENSGUARD, LivingMotions.CHASE, Animations.BIPED_WALK_LONGSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_QUEENSGUARD, LivingMotions.RUN,   Animations.BIPED_RUN_LONGSWORD)
         .innateSkill(StaffStyles.CARIAN_QUEENSGUARD, item -> EpicFightSkills.SWEEPING_EDGE.get());

        // Knight's array has four entries, with two chain swings instead of three, so its chain is
        // shorter than the other forms'.
        b.newStyleCombo(StaffStyles.CARIAN_KNIGHT,
                        new AnimationManager.AnimationAccessor[]{
                                Animations.GREATSWORD_AUTO1, Animations.GREATSWORD_AUTO2,
                                Animations.GREATSWORD_DASH, Animations.GREATSWORD_AIR_SLASH})
         .livingMotionModifier(StaffStyles.CARIAN_KNIGHT, LivingMotions.IDLE,  Animations.BIPED_HOLD_GREATSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_KNIGHT, LivingMotions.WALK,  Animations.BIPED_WALK_GREATSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_KNIGHT, LivingMotions.CHASE, Animations.BIPED_WALK_GREATSWORD)
         .livingMotionModifier(StaffStyles.CARIAN_KNIGHT, LivingMotions.RUN,   Animations.BIPED_RUN_GREATSWORD)
         .innateSkill(StaffStyles.CARIAN_KNIGHT, item -> EpicFightSkills.STEEL_WHIRLWIND.get());

        // Each form swings at its blade's attack speed.
        for (CarianForm form : CarianForm.values()) {
            // speedModifier adds the blade's rate minus 4, so a blade speed of 1.2 adds -2.8.
            // Every form uses STAFF_SPEED_UUID, and the label is built from the lower-cased enum
            // name.
            b.addStyleAttibutes(form.style(), Attributes.ATTACK_SPEED,
                    StaffCapability.speedModifier(StaffCapability.STAFF_SPEED_UUID,
                            "carian " + form.name().toLowerCase(Locale.ROOT) + " speed", form.blade().attackSpeed()));
        }
    }
}
