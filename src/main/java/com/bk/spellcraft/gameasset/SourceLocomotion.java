/*
 * Reads a packaged JSON table of movement windows, keyed by motion name, once at class load into
 * an immutable map of time windows in seconds. The mobile method decides whether a motion counts
 * as mobile by rounding its numeric suffix down to the hundred and checking that entry's window
 * flags. The apply method always marks the animation as casting. Then, for motions listed in the
 * table, it adds walk-only periods, and for windows with flag 89 on motions that are not mobile,
 * movement-locked and planted states. A missing or unreadable table makes class initialisation
 * fail.
 */
package com.bk.spellcraft.gameasset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;

/** Loads the casting movement windows per motion and applies the matching
 *  locomotion states to cast animations. */
public final class SourceLocomotion {
    /**
     * Custom state factors added to cast animations by apply, each false unless a time pair sets
     * it.
     */
    public static final EntityState.StateFactor<Boolean> WALK_ONLY =
            new EntityState.StateFactor<>("spellcraft_walk_only", false);
    public static final EntityState.StateFactor<Boolean> CASTING =
            new EntityState.StateFactor<>("spellcraft_casting", false);
    public static final EntityState.StateFactor<Boolean> MOBILE_CAST =
            new EntityState.StateFactor<>("spellcraft_mobile_cast", false);
    public static final EntityState.StateFactor<Boolean> PLANTED_CAST =
            new EntityState.StateFactor<>("spellcraft_planted_cast", false);
    /**
     * Keys are motion names as written in the table. mobile looks up a rounded base name here,
     * while apply looks up the exact motion.
     */
    private static final Map<String, List<CastMovementWindow>> WINDOWS = load();

    private SourceLocomotion() {
    }

    private static Map<String, List<CastMovementWindow>> load() {
        try (InputStream in = SourceLocomotion.class.getResourceAsStream(
                "/assets/bks_spellcraft/spell_casting_locomotion.json")) {
            if (in == null) throw new IllegalStateException("Missing source casting locomotion");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            var result = new HashMap<String, List<CastMovementWindow>>();
            for (var entry : data.getAsJsonObject("motions").entrySet()) {
                List<CastMovementWindow> windows = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonObject().getAsJsonArray("windows")) {
                    var json = element.getAsJsonObject();
                    // Tick counts become seconds at 20 ticks per second, so a startTick of 10
                    // gives 0.5.
                    windows.add(new CastMovementWindow(json.get("flag").getAsInt(),
                            json.get("startTick").getAsInt() / 20F, json.get("endTick").getAsInt() / 20F));
                }
                // Window lists and the outer map are stored as immutable copies.
                result.put(entry.getKey(), List.copyOf(windows));
            }
            return Map.copyOf(result);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read cast locomotion", e);
        }
    }

    /**
     * For "cast_001234" the suffix 1234 rounds down to 1200, and the entry looked up is
     * "cast_001200". A name with no underscore, or with a suffix that is not a number, is not
     * mobile.
     */
    public static boolean mobile(String motion) {
        int slash = motion.lastIndexOf('_');
        if (slash < 0) return false;
        try {
            int number = Integer.parseInt(motion.substring(slash + 1));
            String entry = motion.substring(0, slash + 1) + String.format(Locale.ROOT,
                    "%06d", (number / 100) * 100);
            java.util.List<CastMovementWindow> windows = WINDOWS.get(entry);
            // Mobile when the motion's base entry has windows and none of
            // them carries the planting flag 89.
            return windows != null && !windows.isEmpty()
                    && windows.stream().noneMatch(window -> window.flag() == 89);
        } catch (NumberFormatException ignored) { return false; }
    }

    public static boolean apply(StaticAnimation animation, String motion, float offset,
            float hold) {
        // Every cast animation is marked as casting for its whole length.
        animation.newTimePair(0F, Float.MAX_VALUE).addState(CASTING, true);
        // The result is false when the exact motion has no entry; the casting state was still
        // added above.
        java.util.List<CastMovementWindow> windows = WINDOWS.get(motion);
        if (windows == null) return false;
        boolean mobile = mobile(motion);
        // For a mobile motion, walk-only and mobile-cast hold for the whole animation, in addition
        // to any per-window periods below.
        if (mobile) animation.newTimePair(0F, Float.MAX_VALUE).addState(MOBILE_CAST, true)
                .addState(WALK_ONLY, true);
        for (CastMovementWindow source : windows) {
            // Each source window is mapped to local time using the offset and hold; windows that
            // map to null are skipped, as are flag 91 windows.
            var local = source.local(offset, hold);
            if (local == null || local.flag() == 91) continue;
            animation.newTimePair(local.start(), local.end()).addState(WALK_ONLY, true);
            if (local.flag() == 89 && !mobile) {
                // A planting window also locks movement unless the motion is mobile.
                animation.addState(EntityState.MOVEMENT_LOCKED, true)
                        .addState(PLANTED_CAST, true);
            }
        }
        return true;
    }
}
