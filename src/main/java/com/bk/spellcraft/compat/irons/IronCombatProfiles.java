/*
 * Loads the bundled JSON of named combat profiles once, when the class initializes, and picks a
 * profile for a spell from its id, cast type and start and finish animation ids. Profile names and
 * spell ids end up as keys of one immutable lookup, so a spell listed under "spells" matches
 * directly and the fallback names used by select are found in the same map. A missing resource,
 * unreadable stream or invalid profile throws IllegalStateException during class initialization. A
 * Profile turns a granted share into an Impact.
 */
package com.bk.spellcraft.compat.irons;

import com.bk.spellcraft.power.Impact;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Iron's Spells combat profiles, loaded from the bundled JSON and chosen per spell. */
public final class IronCombatProfiles {
  /**
   * One validated profile: poise and stance are finite and at least 0, share lies in (0, 1], and
   * windowTicks is at least 1.
   */
  public record Profile(String reference, double poise, double stance, int reaction,
                        double share, int windowTicks) {
    /**
     * Scales stance and poise by the fraction granted by the hit budget; for example, stance 10,
     * poise 4 and fraction 0.5 give 5 and 2. A reaction of 3 or more sets the third Impact
     * argument.
     */
    public Impact impact(double fraction) {
      return new Impact(stance * fraction, poise * fraction, reaction >= 3, false, reaction, -1);
    }
  }

  /**
   * Built once by load; later calls to select only read it.
   */
  private static final Map<String, Profile> PROFILES = load();

  private IronCombatProfiles() {}

  private static Map<String, Profile> load() {
    try (InputStream input = IronCombatProfiles.class.getResourceAsStream(
        "/assets/bks_spellcraft/iron_combat_profiles.json")) {
      // getResourceAsStream returns null when the resource cannot be found, so the null case is
      // turned into an explicit failure.
      if (input == null) throw new IllegalStateException("Missing Iron combat profiles");
      JsonObject root = JsonParser.parseReader(
          new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
      Map<String, Profile> profiles = new HashMap<>();
      root.getAsJsonObject("profiles").entrySet().forEach(entry -> {
        JsonObject p = entry.getValue().getAsJsonObject();
        Profile value = new Profile(p.get("reference").getAsString(),
            p.get("poise").getAsDouble(), p.get("stance").getAsDouble(),
            p.get("reaction").getAsInt(), p.get("share").getAsDouble(),
            p.get("windowTicks").getAsInt());
        // The share upper bound of 1 matches the cap IronHitBudget applies to the total share
        // inside one window.
        if (!Double.isFinite(value.poise) || value.poise < 0 || !Double.isFinite(value.stance)
            || value.stance < 0 || !Double.isFinite(value.share) || value.share <= 0
            || value.share > 1 || value.windowTicks < 1) {
          throw new IllegalStateException("Invalid Iron combat profile " + entry.getKey());
        }
        profiles.put(entry.getKey(), value);
      });
      // Spell entries are resolved against profiles, which holds profile names only, so a spell
      // cannot point at another spell id; a spell key equal to a profile name replaces that
      // profile in the result.
      Map<String, Profile> result = new HashMap<>(profiles);
      root.getAsJsonObject("spells").entrySet().forEach(entry -> {
        Profile profile = profiles.get(entry.getValue().getAsString());
        if (profile == null) throw new IllegalStateException("Unknown Iron profile " + entry.getValue());
        result.put(entry.getKey(), profile);
      });
      // Map.copyOf gives an unmodifiable map.
      return Map.copyOf(result);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read Iron combat profiles", e);
    }
  }

  /**
   * Returns null for a null id or an id in either of this mod's namespaces; otherwise returns the
   * first match in this order: exact key, continuous cast, beam-like animation, and then the fixed
   * addon fallbacks.
   */
  public static Profile select(String id, String type, String start, String finish) {
    if (id == null || id.startsWith("bks_weapon_arts:") || id.startsWith("bks_spellcraft:")) {
      return null;
    }
    Profile exact = PROFILES.get(id);
    if (exact != null) return exact;
    // A continuous cast type always maps to "channel", whatever its animations are.
    if ("CONTINUOUS".equals(type)) return PROFILES.get("channel");
    String startPath = path(start);
    String finishPath = path(finish);
    // Substring test: any path containing "ray" counts. It runs before the slash check, so a path
    // with both words gets "channel".
    if (startPath.contains("ray") || finishPath.contains("ray")
        || startPath.startsWith("continuous_") || finishPath.startsWith("continuous_")) {
      return PROFILES.get("channel");
    }
    if (startPath.equals("charge_arrow")) return PROFILES.get("addon_arrow");
    if (startPath.equals("charged_throw")) return PROFILES.get("addon_spear");
    if (startPath.contains("slash") || finishPath.contains("slash")) return PROFILES.get("addon_slash");
    if (startPath.equals("overhead_two_handed_swing")
        || startPath.equals("touch_ground") || startPath.equals("stomp")) {
      return PROFILES.get("addon_heavy");
    }
    // Default for everything unmatched; returns null only if the JSON defines no "addon_bolt".
    return PROFILES.get("addon_bolt");
  }

  /**
   * Strips everything up to the first colon: "a:b" gives "b". A string with no colon is kept whole
   * because indexOf returns -1, and null becomes "".
   */
  private static String path(String id) {
    return id == null ? "" : id.substring(id.indexOf(':') + 1);
  }
}
