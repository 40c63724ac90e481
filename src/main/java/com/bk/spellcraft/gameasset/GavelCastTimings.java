/*
 * Maps Gavel stage logical names to fixed direct-hit and explosion times, and returns null for any
 * other name and for null input. Spec also gives the delay between the two times and a visibility
 * test.
 */
package com.bk.spellcraft.gameasset;

/**
 * Direct-hit and explosion times, in seconds, for the Gavel cast stages.
 */
public final class GavelCastTimings {
  private GavelCastTimings() {
  }

  public record Spec(float direct, float explosion) {
    public float explosionDelay() {
      // For example, 0.60 and 0.80 give a delay of about 0.20 seconds.
      return explosion - direct;
    }

    /**
     * Visible from 0 until 0.1 s after the explosion, so up to 0.90 for the first timing pair.
     */
    public boolean visible(float time) {
      return time >= 0.0F && time <= explosion + 0.1F;
    }
  }

  public static Spec of(SourceStages.Stage stage) {
    return stage == null ? null : of(stage.logical());
  }

  public static Spec of(String logical) {
    if (logical == null) {
      return null;
    }
    return switch (logical) {
      // Each timing pair is shared by two stage names.
      case "a478_045010", "a478_045110" -> new Spec(0.60F, 0.80F);
      case "a478_045020", "a478_045120" -> new Spec(1.20F, 1.35F);
      default -> null;
    };
  }
}
