/*
 * Loads a map of right- and left-hand glow anchors once, during class init, from a bundled JSON
 * resource. Lookups use the item's registry id; forItem returns the left variant when mirrored and
 * EXTERNAL for ids with no entry. If loading or parsing fails anywhere, a warning is logged and
 * the map is empty, so every lookup gives EXTERNAL.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.staff.StaffSockets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable staff glow anchors per item, loaded from
 * {@code staff_glow_anchors.json} with right- and left-hand variants.
 */
public final class StaffGlowAnchors {
    /**
     * A point plus a direction; directions loaded from JSON are normalized.
     */
    public record Anchor(Vec3 point, Vec3 direction) {}

    public static final Anchor HAND = new Anchor(new Vec3(0.0, 0.0, -0.12), new Vec3(0.0, 0.0, -1.0));
    private static final Anchor EXTERNAL = new Anchor(new Vec3(0.0, 0.0, -0.85), new Vec3(0.0, 0.0, -1.0));
    private record Pair(Anchor right, Anchor left) {}
    /**
     * Filled during class init and never changed afterwards, since load returns an unmodifiable
     * map.
     */
    private static final Map<String, Pair> ANCHORS = load();

    private StaffGlowAnchors() {}

    /** Anchor for the stack's item, or a default for items without one. */
    public static Anchor forStack(ItemStack stack, boolean mirrored) {
        // The key is the registry id as "namespace:path", so descriptor keys must use that form.
        return forItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), mirrored);
    }

    /** Whether the glow comes from the left hand, as decided by {@link StaffSockets#castsLeft}. */
    public static boolean usesLeftHand(ItemStack main, ItemStack off) {
        return StaffSockets.castsLeft(main, off);
    }

    public static Anchor forItem(String itemId, boolean mirrored) {
        Pair pair = ANCHORS.get(itemId);
        // This covers unlisted items, and every item when loading failed.
        if (pair == null) return EXTERNAL;
        return mirrored ? pair.left : pair.right;
    }

    /** Whether the item has an anchor in the descriptor. */
    public static boolean hasAuthoredAnchor(String itemId) { return ANCHORS.containsKey(itemId); }
    /**
     * Zero after a failed load.
     */
    public static int authoredCount() { return ANCHORS.size(); }

    private static Map<String, Pair> load() {
        try (InputStream stream = StaffGlowAnchors.class.getResourceAsStream(
                "/assets/bks_spellcraft/staff_glow_anchors.json")) {
            // The missing resource is thrown so the catch below handles it like any other failure.
            if (stream == null) throw new IllegalStateException("Missing staff glow anchor descriptor");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // The schema must be exactly 1; a missing "schema" field fails with a
            // NullPointerException and lands in the same catch.
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Unknown staff glow anchor schema");
            Map<String, Pair> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("anchors").entrySet()) {
                JsonObject source = entry.getValue().getAsJsonObject();
                // Each entry needs pointR, directionR, pointL and directionL; one bad entry fails
                // the whole load and empties the map.
                result.put(entry.getKey(), new Pair(anchor(source, "R"), anchor(source, "L")));
            }
            return Map.copyOf(result);
        } catch (Exception fatal) {
            SpellCraftMod.LOGGER.warn("Staff glow anchors unavailable; using established fallback: {}", fatal.toString());
            return Map.of();
        }
    }

    private static Anchor anchor(JsonObject source, String channel) {
        Vec3 point = vector(source.getAsJsonArray("point" + channel));
        Vec3 direction = vector(source.getAsJsonArray("direction" + channel));
        // Near-zero directions are rejected before normalizing: (0,0,-0.5) has lengthSqr 0.25 and
        // fails, while (0,0,-2) passes and becomes (0,0,-1).
        if (direction.lengthSqr() < 0.5) throw new IllegalArgumentException("Invalid staff direction");
        return new Anchor(point, direction.normalize());
    }

    private static Vec3 vector(JsonArray value) {
        // A non-numeric element also throws, from getAsDouble.
        if (value.size() != 3) throw new IllegalArgumentException("Staff anchor must have three components");
        double x = value.get(0).getAsDouble(), y = value.get(1).getAsDouble(), z = value.get(2).getAsDouble();
        // NaN and infinite values are rejected, so every loaded vector is finite.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Non-finite staff anchor");
        }
        return new Vec3(x, y, z);
    }
}
