/*
 * Gives the spear's resting orientation for a cast progress by linear blending between eleven
 * keyed poses per hand. Progress is clamped to 0..0.5 and mapped onto rows spaced 0.05 apart.
 * Forward and across vectors are interpolated separately, then forced perpendicular again. The
 * result is a LightningSpearProjection.Frame.
 */
package com.bk.spellcraft.spell;

import net.minecraft.world.phys.Vec3;

/** Resting spear orientation interpolated between eleven poses. */
public final class LightningSpearAttachment {
  private LightningSpearAttachment() {}

  /**
   * Each row holds a progress key, then a forward vector (columns 1–3), then an across vector
   * (columns 4–6).
   */
  private static final double[][] RIGHT =
      new double[][] {
        {0.00, -0.5948094698, 0.0765260286, 0.8002153127, -0.7901548614, -0.2387327706, -0.5645008074},
        {0.05, -0.6930352921, 0.1512727322, 0.7048537074, -0.6759585304, -0.4761898623, -0.5624264558},
        {0.10, -0.7956226246, 0.1826787401, 0.5775924202, -0.5155645805, -0.7048174767, -0.4872634545},
        {0.15, -0.8170763318, 0.1868829227, 0.5453996695, -0.4132542046, -0.8494813351, -0.3280285129},
        {0.20, -0.8452387326, 0.1729099140, 0.5056416463, -0.2677963533, -0.9558751258, -0.1207802145},
        {0.25, -0.7002011742, 0.2014178043, 0.6849442586, -0.2991746720, -0.9538617022, -0.0253415472},
        {0.30, -0.4538324076, 0.1895624180, 0.8706905730, -0.3988047728, -0.9169990258, -0.0082255198},
        {0.35, -0.2727683849, 0.1843864793, 0.9442451747, -0.5198831404, -0.8540761378, 0.0165978948},
        {0.40, -0.0051104621, 0.1424616526, 0.9897868666, -0.6385964161, -0.7621503701, 0.1064005785},
        {0.45, 0.2798224427, -0.2117015559, 0.9364197386, -0.5845439860, -0.8113151627, -0.0087442964},
        {0.50, 0.9059952419, -0.3498372518, 0.2382985944, -0.3743781979, -0.9249631484, 0.0654558307}
      };

  /**
   * Same layout as RIGHT; row for row, the first component of each vector has its sign flipped, to
   * within rounding.
   */
  private static final double[][] LEFT =
      new double[][] {
        {0.00, 0.5948091276, 0.0765255633, 0.8002157440, 0.7901549480, -0.2387328015, -0.5645005768},
        {0.05, 0.6930347823, 0.1512721913, 0.7048542317, 0.6759585925, -0.4761898570, -0.5624262398},
        {0.10, 0.7956221896, 0.1826782578, 0.5775932197, 0.5155648070, -0.7048175050, -0.4872633038},
        {0.15, 0.8170758072, 0.1868826513, 0.5454004619, 0.4132542675, -0.8494812896, -0.3280283744},
        {0.20, 0.8452382770, 0.1729097764, 0.5056422162, 0.2677964310, -0.9558750497, -0.1207802049},
        {0.25, 0.7002007351, 0.2014175336, 0.6849448396, 0.2991747887, -0.9538617397, -0.0253417918},
        {0.30, 0.4538318061, 0.1895620520, 0.8706908738, 0.3988046952, -0.9169989718, -0.0082256316},
        {0.35, 0.2727677422, 0.1843862690, 0.9442453620, 0.5198831036, -0.8540761600, 0.0165980640},
        {0.40, 0.0051099972, 0.1424613503, 0.9897869460, 0.6385962777, -0.7621504269, 0.1064007385},
        {0.45, -0.2798229741, -0.2117017814, 0.9364196613, 0.5845438591, -0.8113153534, -0.0087442662},
        {0.50, -0.9059954673, -0.3498371588, 0.2382978427, 0.3743779598, -0.9249631936, 0.0654558892}
      };

  public static LightningSpearProjection.Frame local(float progress, boolean leftCast) {
    // Progress is clamped to 0..0.5 and scaled by 20 to a fractional row index; a non-finite
    // progress uses the first pose.
    double scaled =
        Float.isFinite(progress) ? Math.max(0.0, Math.min(0.5, progress)) * 20.0 : 0.0;
    // Capping at 9 keeps first + 1 inside the 11 rows: progress 0.5 gives index 9 with amount 1,
    // which is exactly the last pose, while 0.12 blends rows 2 and 3 at 0.4.
    int first = Math.min(9, (int) scaled);
    double amount = scaled - first;
    double[][] poses = leftCast ? LEFT : RIGHT;
    Vec3 z =
        sample(poses[first], poses[first + 1], 1, amount).normalize();
    Vec3 x = sample(poses[first], poses[first + 1], 4, amount);
    // Linear blending of two unit vectors loses both length and perpendicularity, so x has its z
    // part removed and is renormalized.
    x = x.subtract(z.scale(x.dot(z))).normalize();
    return new LightningSpearProjection.Frame(z, x);
  }

  /**
   * Blends three consecutive columns from offset; amount 0 returns the left row's vector and 1 the
   * right row's.
   */
  private static Vec3 sample(double[] left, double[] right, int offset, double amount) {
    return new Vec3(
        left[offset] + (right[offset] - left[offset]) * amount,
        left[offset + 1] + (right[offset + 1] - left[offset + 1]) * amount,
        left[offset + 2] + (right[offset + 2] - left[offset + 2]) * amount);
  }
}
