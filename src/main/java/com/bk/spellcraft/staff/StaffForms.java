/*
 * Reads the CarianForm of a staff for combat and model code: formIndex from an item stack, and
 * heavyPlaying and stage from the main hand of an entity patch. heavyPlaying works by exclusion,
 * testing the playing attack against every form's lunge and combo clips.
 */
package com.bk.spellcraft.staff;

import com.er.weapon.ColossusStage;

import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The Carian form a staff is in, as its melee combat and its model read it. */
public final class StaffForms {
    private StaffForms() {}

    /** The form's model index (ASSASSIN 1 to KNIGHT 4), or 0 for a staff in no form. */
    public static int formIndex(ItemStack stack) {
        CarianForm form = CarianForm.of(stack);
        return form == null ? 0 : form.modelIndex();
    }

    /**
     * Whether a form staff in the main hand is swinging a heavy. The heavy chain
     * ({@link CarianEr#heavyClips}) is the only other attack a form plays, so any attack that is
     * not a form's auto combo, dash, airborne attack or sneak lunge counts. Needs Armaments.
     */
    public static boolean heavyPlaying(LivingEntityPatch<?> patch) {
        if (CarianForm.of(patch.getOriginal().getMainHandItem()) == null) return false;
        AnimationPlayer player = patch.getAnimator().getPlayerFor(null);
        // No player, a finished clip, or a clip that isn't an AttackAnimation all count as no
        // heavy.
        if (player == null || player.isEnd() || player.getRealAnimation() == null
                || !(player.getRealAnimation().get() instanceof AttackAnimation attack)) return false;
        // Every form is checked, because a conjured combo may swing another form than the hand's.
        for (CarianForm form : CarianForm.values()) {
            // Clips are compared by identity with each accessor's resolved animation.
            if (CarianEr.lunge(form).get() == attack) return false;
            for (AnimationManager.AnimationAccessor<? extends AttackAnimation> light
                    : CarianEr.combo(form)) {
                if (light.get() == attack) return false;
            }
        }
        // Reached only when the attack matched no form's lunge or combo clip.
        return true;
    }

    /** The main-hand blade's growth stage (sword 0, greatsword 1, colossal 2); 0 without a form. */
    public static float stage(LivingEntityPatch<?> patch) {
        CarianForm form = CarianForm.of(patch.getOriginal().getMainHandItem());
        ColossusStage.Growth growth = form == null ? null : CarianEr.growth(form.blade());
        // The Growth ordinal as a float, e.g. the third constant gives 2.0F; no form or no growth
        // gives 0.
        return growth == null ? 0.0F : growth.ordinal();
    }
}
