/*
 * Geometry and timing for the lightning spear sprite. It maps 32×64 image pixels into world space
 * along a forward/across frame anchored at the grip or the tip. The frame is turned 15° sideways
 * at release and blends back to the aim over two ticks. The flipbook animation loops through
 * sixteen frames by age.
 */
package com.bk.spellcraft.spell;

import net.minecraft.world.phys.Vec3;

/** Bind-pose geometry and deterministic animation timing for the lightning spear. */
public final class LightningSpearProjection {
  private LightningSpearProjection() {}

  public static final int WIDTH = 32;
  public static final int HEIGHT = 64;
  public static final int FRAMES = 16;
  public static final double PIXEL = 0.0625D;
  public static final double TIP_X = 4.5D;
  public static final double TIP_Y = 60.5D;

  public record Frame(Vec3 forward, Vec3 across) {}

  /** Length of the 57:-23 tip vector used to normalize the sprite axis. */
  public static final double AX = Math.sqrt(3778.0D);

  /**
   * (DX, DY) is the unit sprite axis; the grip-to-tip offset (−11.5, 28.5) is exactly half of
   * (−23, 57), so the tip lies on this axis.
   */
  public static final double DX = -23.0D / AX;
  public static final double DY = 57.0D / AX;
  public static final double GRIP_X = 16.0D;
  public static final double GRIP_Y = 32.0D;
  /**
   * 0.5·√3778 ≈ 30.73 pixels, times 1/16, is about 1.92 blocks.
   */
  public static final double TIP_DISTANCE = Math.hypot(TIP_X - GRIP_X, TIP_Y - GRIP_Y) * PIXEL;

  /** Loops the animation over its sixteen frames. */
  public static int frame(double age) {
    // floorMod wraps negative ages too, so age −1 shows frame 15.
    return !Double.isFinite(age) ? 0 : Math.floorMod((int) Math.floor(age), FRAMES);
  }

  public static boolean visible(float progress, float max, boolean linked) {
    return !linked
        && Float.isFinite(progress)
        && Float.isFinite(max)
        && progress >= 0.0f
        && max > 0.0f
        && progress < max;
  }

  public static Frame basis(Vec3 direction, Vec3 camera) {
    // The camera argument does not affect the result.
    if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1.0e-10) return null;
    Vec3 z = direction.normalize();
    Vec3 side = side(z);
    // For a horizontal aim such as (0,0,1), side is (−1,0,0) and across comes out as world up
    // (0,1,0).
    return new Frame(z, side.cross(z).normalize());
  }

  private static Vec3 side(Vec3 z) {
    Vec3 side = z.cross(new Vec3(0, 1, 0));
    // A vertical aim has no cross product with world up, so world X is used as the side.
    return side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize();
  }

  /** Opening direction: turned 15 degrees sideways from the aim. */
  public static Frame releaseFrame(Vec3 target, boolean left) {
    Frame base = basis(target, Vec3.ZERO);
    if (base == null) return null;
    double opening = Math.toRadians(15.0D);
    // cos 15° ≈ 0.966 forward plus sin 15° ≈ 0.259 sideways; left casts turn toward +side and
    // right casts toward −side.
    double drawSide = (left ? 1 : -1) * Math.sin(opening);
    Vec3 z = base.forward().scale(Math.cos(opening))
        .add(side(base.forward()).scale(drawSide)).normalize();
    return basis(z, Vec3.ZERO);
  }

  /** Blends from the release pose to the aim over two ticks. */
  public static Frame flightFrame(Vec3 target, boolean left, double age) {
    Frame release = releaseFrame(target, left);
    Frame aim = basis(target, Vec3.ZERO);
    if (release == null || aim == null) return null;
    // Age 1 is halfway and age 2 or more is fully on the aim; a non-finite age jumps straight to
    // the aim.
    double blend = Double.isFinite(age) ? Math.max(0.0, Math.min(1.0, age / 2.0)) : 1.0;
    Vec3 z = release.forward().lerp(aim.forward(), blend).normalize();
    Vec3 x = release.across().lerp(aim.across(), blend);
    // The lerped across vector is projected off the new forward to keep the frame perpendicular.
    return new Frame(z, x.subtract(z.scale(x.dot(z))).normalize());
  }

  public static Vec3 pixel(
      Frame frame, double imageX, double imageY, boolean held) {
    // `held` measures pixels from the grip, otherwise from the tip, so the chosen point maps to
    // the origin.
    double px = imageX - (held ? GRIP_X : TIP_X);
    double py = imageY - (held ? GRIP_Y : TIP_Y);
    // Forward uses the offset's projection on the sprite axis and across the perpendicular
    // component; the tip from the grip gives ≈1.92 forward and 0 across.
    return frame.forward().scale((px * DX + py * DY) * PIXEL)
        .add(frame.across().scale((px * DY - py * DX) * PIXEL));
  }

  public static Vec3 tip(Vec3 grip, Vec3 target, boolean left) {
    Frame frame = releaseFrame(target, left);
    // The result is TIP_DISTANCE along the release frame's forward from the grip.
    return grip.add(pixel(frame, TIP_X, TIP_Y, true));
  }
}
