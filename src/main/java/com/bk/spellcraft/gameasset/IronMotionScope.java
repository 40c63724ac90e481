package com.bk.spellcraft.gameasset;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Iron animation assignments loaded from the packaged table. A {@code null}
 * result means no animation is selected for the cast.
 */
public final class IronMotionScope {
    /**
     * Loaded once at class initialization, so a missing or unreadable table makes the first use of
     * this class fail rather than return null.
     */
    private static final JsonObject ASSIGNMENTS = load();

    private IronMotionScope() {
    }

    private static JsonObject load() {
        try (InputStream in = IronMotionScope.class.getResourceAsStream(
                "/assets/bks_spellcraft/iron_animation_assignments.json")) {
            if (in == null) throw new IllegalStateException("Missing approved Iron animation assignments");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read Iron animation assignments", e);
        }
    }

    public static boolean isWeaponArt(String spellId) {
        String namespace = "bks_weapon_arts:";
        // Case-insensitive prefix match on the namespace; a null id is never a weapon art.
        return spellId != null && spellId.regionMatches(true, 0, namespace, 0, namespace.length());
    }

    public static boolean movementOnly(String id) {
        return "irons_spellbooks:burning_dash".equals(id) || "irons_spellbooks:volt_strike".equals(id);
    }

    /** Selects without start/finish animations; the school id is not used. */
    static String select(String spellId, String schoolId, String castType,
            Predicate<String> selected) {
        return select(spellId, castType, null, null, selected);
    }

    /**
     * Selects an animation id from the explicit spell table, or else from the
     * groups of the start and finish animations, which must not disagree. The
     * result is returned only if {@code selected} accepts it.
     */
    public static String select(String spellId, String castType, String start, String finish,
            Predicate<String> selected) {
        // Weapon arts never receive an Iron animation, whatever the table says.
        if (spellId == null || spellId.isBlank() || isWeaponArt(spellId)) return null;
        if (!("LONG".equals(castType) || "INSTANT".equals(castType)
                || "CONTINUOUS".equals(castType))) return null;
        // Lower-cased so table lookups ignore case. An id without ':' counts as irons_spellbooks,
        // and path() then returns it whole.
        String spell = spellId.toLowerCase(Locale.ROOT);
        int separator = spell.indexOf(':');
        String namespace = separator < 0 ? "irons_spellbooks" : spell.substring(0, separator);
        String id = path(spell);
        // This mod's own ids skip the table and use their path directly; for example,
        // "bks_spellcraft:x" gives "x".
        if (namespace.equals("bks_spellcraft")) return selected.test(id) ? id : null;
        JsonObject overrides = ASSIGNMENTS.getAsJsonObject("spells");
        // The full id is checked before the bare path, and the bare path only matches for the
        // irons_spellbooks namespace.
        if (overrides.has(spell)) return valid(overrides.get(spell).getAsString(), selected);
        if (namespace.equals("irons_spellbooks") && overrides.has(id)) {
            return valid(overrides.get(id).getAsString(), selected);
        }
        // Without start/finish animations, fall back to the known groups
        // recorded for this Iron spell.
        if (start == null && finish == null && namespace.equals("irons_spellbooks")) {
            JsonArray known = ASSIGNMENTS.getAsJsonObject("knownGroups").getAsJsonArray(id);
            if (known != null) {
                // A known entry needs at least two elements, start then finish, or get() throws.
                start = known.get(0).getAsString();
                finish = known.get(1).getAsString();
            }
        }
        JsonObject groups = ASSIGNMENTS.getAsJsonObject("groups");
        String startGroup = group(groups, start);
        String finishGroup = group(groups, finish);
        // Two resolved groups that differ select nothing; if only one resolves, that one is used.
        if (startGroup != null && finishGroup != null && !startGroup.equals(finishGroup))
            return null;
        return valid(startGroup != null ? startGroup : finishGroup, selected);
    }

    private static String valid(String id, Predicate<String> available) {
        return id != null && !id.isBlank() && available.test(id) ? id : null;
    }

    private static String group(JsonObject groups, String id) {
        return id != null && groups.has(path(id)) ? groups.get(path(id)).getAsString() : null;
    }

    private static String path(String id) {
        // Drops everything up to the first ':', for example "irons_spellbooks:fireball" gives
        // "fireball"; without ':' the id is unchanged.
        return id.substring(id.indexOf(':') + 1);
    }
}
