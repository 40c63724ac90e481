/*
 * Stores timing specs per Carian cast stage, keyed by the logical stage name; register builds them
 * from clip metadata and of reads them back. register checks every window against the clip
 * duration and the 20 Hz tick grid. It also requires a contact window to exist exactly when a
 * release time does, to start at that release time, and to have a fully grown blade at both of its
 * ends; any failure throws IllegalArgumentException. clear empties the shared static map so that a
 * reload can fill it again.
 */
package com.bk.spellcraft.gameasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Release contact and blade visibility windows per Carian cast stage. */
public final class CarianCastTimings {
  public record Window(float start, float end) {
    public boolean contains(float time) {
      // Closed interval with a 1e-5 tolerance at both ends to absorb float error.
      return time + 1.0E-5F >= start && time <= end + 1.0E-5F;
    }
  }

  public record Spec(Window contact, List<Window> blades, float growSeconds,
                     boolean fullAtStart, boolean visibleDuringLink) {
    /** Blade growth step 1-4 while growing, 0 once fully grown, -1 when hidden. */
    public int phase(float time, boolean linking) {
      // While linking, a blade that should not show during a link is hidden.
      if (linking && !visibleDuringLink) return -1;
      // The first blade window that contains the time decides the result.
      for (Window window : blades) {
        if (!window.contains(time)) continue;
        // With fullAtStart the blade counts as fully grown from the window's first moment.
        float grown = fullAtStart ? growSeconds : time - window.start();
        if (growSeconds <= 0 || grown + 1.0E-5F >= growSeconds) return 0;
        // Example: growSeconds 0.4 and 0.15 s into the window gives 0.15 / 0.1 = 1, so step 2;
        // 0.39 s gives step 4.
        return Math.min(4, 1 + (int) (Math.max(0, grown) / (growSeconds / 4.0F)));
      }
      return -1;
    }

    /** Number of 20 Hz ticks the contact window spans. */
    public int contactIntervals() {
      // Example: contact 0.6 to 0.9 gives round(0.3 × 20) = 6.
      return contact == null ? 0 : Math.round((contact.end() - contact.start()) * 20.0F);
    }
  }

  /**
   * Filled by register, emptied by clear. Registering the same logical name again replaces its
   * spec.
   */
  private static final Map<String, Spec> STAGES = new HashMap<>();

  private CarianCastTimings() {}

  static void clear() { STAGES.clear(); }

  public static Spec of(SourceStages.Stage stage) {
    return stage == null ? null : STAGES.get(stage.logical());
  }

  static void register(String logical, JsonObject metadata, float duration, float release) {
    JsonArray contact = metadata.getAsJsonArray("contactWindow");
    // An empty array means the stage has no contact; otherwise only the first two entries are
    // read.
    Window hit = contact.size() == 0 ? null : window(contact.get(0).getAsFloat(),
        contact.get(1).getAsFloat(), duration);
    // Contact must be present exactly when release is 0 or more, and its start must equal release
    // within 1e-5.
    if ((hit == null) != (release < 0) || hit != null && Math.abs(hit.start() - release) > 1.0E-5F) {
      throw new IllegalArgumentException("Carian release/contact mismatch: " + logical);
    }
    List<Window> blades = new ArrayList<>();
    for (JsonElement value : metadata.getAsJsonArray("bladeWindows")) {
      JsonArray range = value.getAsJsonArray();
      blades.add(window(range.get(0).getAsFloat(), range.get(1).getAsFloat(), duration));
    }
    float growth = metadata.get("bladeGrowSeconds").getAsFloat();
    if (!Float.isFinite(growth) || growth < 0) throw new IllegalArgumentException("Invalid Carian growth");
    boolean full = metadata.get("bladeFullAtStart").getAsBoolean();
    boolean link = metadata.get("bladeDuringLink").getAsBoolean();
    Spec spec = new Spec(hit, List.copyOf(blades), growth, full, link);
    // Requires phase 0 at both contact ends, which means a blade window covers them with the blade
    // fully grown.
    if (hit != null && (spec.phase(hit.start(), false) != 0 || spec.phase(hit.end(), false) != 0)) {
      throw new IllegalArgumentException("Carian contact exceeds full visible blade: " + logical);
    }
    STAGES.put(logical, spec);
  }

  private static Window window(float start, float end, float duration) {
    // Both ends must be finite and ordered, start at 0 or later, end at or before duration, and
    // lie on 0.05 s steps: 0.35 × 20 = 7 passes, while 0.33 × 20 = 6.6 fails.
    if (!Float.isFinite(start) || !Float.isFinite(end) || start < 0 || end < start
        || end > duration + 1.0E-5F || Math.abs(start * 20.0F - Math.round(start * 20.0F)) > 1.0E-4F
        || Math.abs(end * 20.0F - Math.round(end * 20.0F)) > 1.0E-4F) {
      throw new IllegalArgumentException("Invalid Carian 20Hz window " + start + ".." + end);
    }
    return new Window(start, end);
  }
}
