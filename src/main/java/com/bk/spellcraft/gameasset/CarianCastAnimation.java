/*
 * Builds a Carian cast clip on top of OrbFlightAnimation whose locked phase runs on the clip's own
 * clock from 0 to recovery minus offset, with a floor of 0.05 seconds. During that phase movement
 * is locked, living-motion updates are off, the clip counts as inaction and planted, and combos
 * and skills are blocked. The constructor removes these states from the blueprint before adding
 * its own time pair, so that pair alone controls them. At runtime getJointMaskEntry reads the live
 * movement lock and the current motion to choose between the upper-body and planted masks.
 */
package com.bk.spellcraft.gameasset;

import com.bk.spellcraft.client.SpellCastLayer;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;
import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A planted Carian cast clip that locks movement until its recovery point. */
public final class CarianCastAnimation extends OrbFlightAnimation {
  private final float offset;
  /**
   * A negative value turns off the total-time extension. For example, a handoff of 0.3 with a base
   * duration of 0.2 gives 0.35.
   */
  private final float entryHandoff;

  public CarianCastAnimation(
      AnimationManager.AnimationAccessor<StaticAnimation> accessor, String path,
      float offset, float recovery, float blend, float entryHandoff) {
    super(accessor, path, offset, -1.0F, Vec3.ZERO, blend, false);
    entryHandoff(entryHandoff);
    // Moves the recovery point onto the local clock: recovery 1.2 with offset 0.4 gives 0.8, and
    // values below zero are clamped to 0.
    recoveryAt(Math.max(0.0F, recovery - offset));
    stateSpectrumBlueprint.removeState(EntityState.MOVEMENT_LOCKED);
    // When recovery is at or before offset, the movement window still lasts 0.05 seconds.
    addProperty(AnimationProperty.ActionAnimationProperty.MOVE_TIME,
        TimePairList.create(
            new float[] { 0.0F, Math.max(0.05F, recovery - offset) }));
    this.offset = offset;
    this.entryHandoff = entryHandoff;
    // Cleared first, so defaults cannot override the time pair set up below.
    stateSpectrumBlueprint.removeState(EntityState.UPDATE_LIVING_MOTION)
        .removeState(EntityState.INACTION);
    setResourceLocation("bks_spellcraft", path);
    newTimePair(0, Math.max(0.05F, recovery - offset))
        .addState(EntityState.MOVEMENT_LOCKED, true)
        .addState(EntityState.UPDATE_LIVING_MOTION, false)
        .addState(EntityState.INACTION, true)
        .addState(SourceLocomotion.PLANTED_CAST, true)
        .addState(EntityState.COMBO_ATTACKS_DOABLE, false)
        .addState(EntityState.SKILL_EXECUTABLE, false);
  }

  @Override
  public Pose getPoseByTime(LivingEntityPatch<?> patch, float time, float partial) {
    return super.getPoseByTime(patch, time, partial);
  }

  @Override
  public float getTotalTime() {
    float duration = super.getTotalTime();
    // With an entry handoff, the clip lasts at least until just past it.
    return entryHandoff >= 0 ? Math.max(duration, entryHandoff + 0.05F) : duration;
  }

  @Override
  public Optional<JointMaskEntry> getJointMaskEntry(LivingEntityPatch<?> patch, boolean current) {
    if (patch != null) {
      // The player's clip is compared with this accessor to tell whether this clip is the one
      // running now.
      AnimationPlayer clock = patch.getAnimator().getPlayerFor(getAccessor());
      boolean same = clock != null && clock.getRealAnimation() != null
          && clock.getRealAnimation().equals(getAccessor());
      // When it is running, the lock is read at the player's elapsed time from the animation
      // actually being played; otherwise this clip's state at time 0 is used.
      boolean planted = same
          ? ((DynamicAnimation) clock.getAnimation().get())
              .getState(EntityState.MOVEMENT_LOCKED, patch, clock.getElapsedTime())
          : getState(EntityState.MOVEMENT_LOCKED, patch, 0);
      // A moving, unlocked cast drives the whole upper body; planted or idle casts
      // use the planted mask.
      LivingMotion motion = !current && patch.isLogicalClient()
          ? patch.getClientAnimator().currentMotion()
          : patch.currentLivingMotion;
      // Being idle picks the planted mask even when movement is unlocked.
      boolean idle = motion.isSame(LivingMotions.IDLE);
      return Optional.of(!planted && !idle
          ? SpellCastLayer.upperBodyMask()
          : SpellCastLayer.mappedPlantedMask());
    }
    // Without a patch there is no live state to read, so the parent's mask is used.
    return super.getJointMaskEntry(patch, current);
  }
}
