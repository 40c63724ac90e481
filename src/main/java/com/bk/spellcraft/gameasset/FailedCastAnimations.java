/*
 * Registers two failed-cast clips, one for each casting hand, and returns the one that matches a
 * hand. Each clip is a NativeCastAnimation that blocks combos and skills until RECOVERY and allows
 * only walking for its first four seconds; client builds also add the mapped cast layering.
 * register must run before of, because both accessors stay null until then.
 */
package com.bk.spellcraft.gameasset;

import com.bk.spellcraft.client.SpellCastLayer;
import com.bk.spellcraft.spell.Spell;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Armatures;

/** Failed-cast animations for either casting hand. */
public final class FailedCastAnimations {
  /**
   * Seconds from the start of the clip until combos and skills are allowed again.
   */
  public static final float RECOVERY = 1.35F;
  public static final float DODGE_RECOVERY = 0.35F;
  /**
   * Set by register; until it runs, of returns null for either hand.
   */
  private static AnimationManager.AnimationAccessor<StaticAnimation> RIGHT;
  private static AnimationManager.AnimationAccessor<StaticAnimation> LEFT;

  private FailedCastAnimations() {}

  static void register(AnimationManager.AnimationBuilder builder) {
    RIGHT = builder.nextAccessor("biped/spellcast/failed_cast_right", accessor -> create(accessor, true));
    LEFT = builder.nextAccessor("biped/spellcast/failed_cast_left", accessor -> create(accessor, false));
  }

  /**
   * Any hand other than LEFT, including null, gets the right-hand clip.
   */
  public static AnimationManager.AnimationAccessor<StaticAnimation> of(Spell.CastHand hand) {
    return hand == Spell.CastHand.LEFT ? LEFT : RIGHT;
  }

  private static StaticAnimation create(AnimationManager.AnimationAccessor<StaticAnimation> accessor,
      boolean right) {
    NativeCastAnimation animation = new NativeCastAnimation(
        0.15F, false, accessor, (AssetAccessor) Armatures.BIPED);
    animation.setResourceLocation("bks_spellcraft",
        "biped/spellcast/failed_cast_" + (right ? "right" : "left"));
    // Both the recovery pair and the walk-only pair begin at time 0.
    animation.newTimePair(0, RECOVERY)
        .addState(EntityState.COMBO_ATTACKS_DOABLE, false)
        .addState(EntityState.SKILL_EXECUTABLE, false);
    // The walk-only window runs for 4 seconds, well past the 1.35-second recovery.
    animation.newTimePair(0, 4).addState(SourceLocomotion.WALK_ONLY, true);
    if (FMLEnvironment.dist == Dist.CLIENT) {
      // Client-only layering for the hand that cast.
      SpellCastLayer.applyMappedCast(animation, right, true);
    }
    return animation;
  }
}
