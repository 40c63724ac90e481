package com.bk.spellcraft.spell;

/** Fires the draw cue once per animation run, re-arming when the clip, hand or time restarts. */
public final class GreatbowDrawCue {
  private Object clip;
  private int hand;
  private float previous;
  private boolean played;

  public boolean update(Object clip, int hand, float time, float release, boolean linked) {
    // Invalid input disarms and forgets the clip, so the next valid call starts fresh.
    if (clip == null || !Float.isFinite(time) || !Float.isFinite(release) || release <= 0.0f) {
      this.clip = null;
      played = false;
      return false;
    }
    // A different clip object, a hand change, or time stepping back by more than 0.01 re-arms the
    // cue; smaller backward jitter does not.
    if (this.clip != clip || this.hand != hand || time + 0.01f < previous) played = false;
    this.clip = clip;
    this.hand = hand;
    previous = time;
    if (linked || time < 0.0f || time >= release || played) return false;
    played = true;
    return true;
  }
}
