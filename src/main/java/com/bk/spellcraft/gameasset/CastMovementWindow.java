package com.bk.spellcraft.gameasset;

/** Time interval during which a casting movement flag applies. */
public record CastMovementWindow(int flag, float start, float end) {
  public CastMovementWindow {
    // Only flags 89 to 91 are accepted, with a non-empty interval.
    if ((flag != 89 && flag != 90 && flag != 91)
        || !Float.isFinite(start) || !Float.isFinite(end) || start < 0 || end <= start) {
      throw new IllegalArgumentException("Invalid casting movement window");
    }
  }

  /** Shifts the window onto a clip's local clock; null when nothing of it remains. */
  public CastMovementWindow local(float offset, float hold) {
    // Hold below 0 means no hold. When a hold is set, a window reaching past it runs open-ended.
    // Example: 0.5 to 1.2, offset 0.3, hold 0.6 gives 0.2 to MAX_VALUE.
    if (!Float.isFinite(offset) || offset < 0 || !Float.isFinite(hold) || hold < -1) {
      throw new IllegalArgumentException("Invalid casting clock");
    }
    float from = Math.max(0, start - offset);
    float to = end - offset;
    if (to <= 0 || hold >= 0 && from > hold) return null;
    if (hold >= 0 && to > hold) to = Float.MAX_VALUE;
    return to > from ? new CastMovementWindow(flag, from, to) : null;
  }

  public boolean contains(float time) {
    // Half-open, so a window ending where another starts does not overlap it.
    return time >= start && time < end;
  }
}
