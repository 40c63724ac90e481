/*
 * Pure math for the Greatbow cast: the charge stage, the fades for the bow and arrow, when the
 * projectile head shows, and the bow's orthonormal frame. `releasePoint` finds the animated grip
 * and the opposite draw hand, then `frame` builds axes from them. `headPoint` then pushes the draw
 * hand forward along those axes. Nothing is stored between calls, and invalid inputs give neutral
 * results (0, infinity, empty or null).
 */
package com.bk.spellcraft.spell;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Pure frame and phase mathematics for the Greatbow cast. */
public final class GreatbowProjection {
  private GreatbowProjection() {}

  public static final float SCALE = 2.0f;
  public static final float DEPTH_SCALE = 1.0f;
  public static final float NOCK_X = 0.9375f;
  public static final float NOCK_Y = 0.0625f;
  public static final float PIVOT_X = 0.390625f;
  public static final float PIVOT_Y = 0.546875f;
  public static final float FADE = 0.15f;
  public static final float BANK_DEGREES = 55.0f;

  public record Frame(Vec3 grip, Vec3 x, Vec3 y, Vec3 z) {}

  /**
   * Splits the draw into thirds and clamps the result to 0..2, so progress 1.0 of max 1.5 gives
   * (int) 2.0 = stage 2, and any overshoot stays at 2.
   */
  public static int stage(float progress, float max) {
    if (!Float.isFinite(progress) || !Float.isFinite(max) || max <= 0.0f) return 0;
    return Math.max(0, Math.min(2, (int) (3.0f * progress / max)));
  }

  public static float alpha(float progress, float max) {
    if (!Float.isFinite(progress)
        || !Float.isFinite(max)
        || progress < 0.0f
        || max <= 0.0f) return 0.0f;
    // The value stays at 1 or more while progress ≤ max, so the alpha is held at 0.82; past max it
    // fades linearly over FADE, e.g. max + 0.075 gives raw 0.5 and alpha 0.41.
    float raw = (max + FADE - progress) / FADE;
    return 0.82f * Math.max(0.0f, Math.min(1.0f, raw));
  }

  public static float arrowAlpha(float progress, float max, boolean fullReleasePreview) {
    boolean charging =
        !fullReleasePreview
            && Float.isFinite(progress)
            && Float.isFinite(max)
            && progress >= 0.0f
            && max > 0.0f
            && progress < max;
    return charging ? 0.82f : 0.0f;
  }

  /**
   * Infinity for a bad max makes every progress check in projectileHead fail.
   */
  public static float projectileHeadTime(float max) {
    if (!Float.isFinite(max) || max <= 0.0f) return Float.POSITIVE_INFINITY;
    // Rounds two thirds of the draw up to the next whole tick, kept just before release.
    double serverEligible = Math.ceil(max * 0.6666666666666666 * 20.0 - 1e-5);
    float eligible = Math.max(0.0f, Math.min(max - 0.05f, (float) serverEligible / 20.0f));
    return eligible;
  }

  public static boolean projectileHead(float progress, float max, boolean linked) {
    // The head only shows while the arrow is visible and at or past the eligible time; `linked`
    // doubles as the full-release preview flag.
    return arrowAlpha(progress, max, linked) > 0.0f && progress >= projectileHeadTime(max);
  }

  /** Converts a rendered draw-side Greatbow frame into the release view's head. */
  public static Vec3 headPoint(Frame releaseFrame, Vec3 drawHand) {
    // Because up is unit and perpendicular to z, y − x equals √2·z, so the head lies about 2.17
    // units from the draw hand toward the grip.
    double drawDepth = 1.53125;
    return drawHand.add(releaseFrame.y().subtract(releaseFrame.x()).scale(drawDepth));
  }

  /**
   * Reconstructs the model-tip endpoint for the projectile from the animation-aware grip and draw
   * hand points.
   */
  public static Optional<Vec3> releasePoint(LivingEntity caster, Spell.CastHand release) {
    var drawHand =
        release == Spell.CastHand.RIGHT ? Spell.CastHand.LEFT : Spell.CastHand.RIGHT;
    var grip = AnimatedCastPoint.of(caster, release, Vec3.ZERO, 1.0f);
    var drawTip = AnimatedCastPoint.of(caster, drawHand, Vec3.ZERO, 1.0f);
    // Both animated anchor points are required; a missing one, or a degenerate frame, yields
    // empty.
    if (grip.isEmpty() || drawTip.isEmpty()) return Optional.empty();
    var base =
        frame(grip.get(), drawTip.get(), release == Spell.CastHand.LEFT);
    return base == null ? Optional.empty() : Optional.of(headPoint(base, drawTip.get()));
  }

  public static Frame frame(Vec3 grip, Vec3 drawHand, boolean leftCast) {
    // Forward (z) runs from the draw hand to the grip; points closer than 0.01 apart give no
    // frame.
    Vec3 delta = grip.subtract(drawHand);
    if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() < 1e-4) return null;
    Vec3 z = delta.normalize();
    // Removes z's vertical part from world up; a near-vertical draw leaves nothing to normalize,
    // so null is returned.
    Vec3 reference = new Vec3(0.0, 1.0, 0.0).subtract(z.scale(z.y));
    if (reference.lengthSqr() < 1e-4) return null;
    Vec3 up = reference.normalize();
    Vec3 side = z.cross(up).normalize();
    double bank = Math.tan(Math.toRadians(BANK_DEGREES));
    // tan(55°) ≈ 1.43, so up is tilted 55° toward the side axis, mirrored for a left-hand cast.
    up = up.add(side.scale(leftCast ? -bank : bank)).normalize();
    // x and y are up turned 45° either way within the up/z plane, so they stay perpendicular, and
    // their cross product completes the frame.
    Vec3 x = up.subtract(z).normalize();
    Vec3 y = up.add(z).normalize();
    Vec3 handedZ = x.cross(y).normalize();
    return new Frame(grip, x, y, handedZ);
  }
}
