/*
 * Loads each casting hand's gavel head centre and collision sample points once, from a JSON
 * resource read when the class initialises. Every hand must be present with at least one point. A
 * missing resource, an empty shape or a read error throws IllegalStateException, which fails class
 * initialisation. The lookups then read from an immutable map.
 */
package com.bk.spellcraft.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Gavel head geometry per casting hand: the head centre and its sample points,
 * loaded from gavel_geometry.json.
 */
public final class GavelGeometry {
    public static final double PADDING = 0.15D;
    private record Shape(Vec3 centre, List<Vec3> points) {}
    private static final Map<Spell.CastHand, Shape> SHAPES = load();

    private GavelGeometry() {}

    /**
     * Reads the first three array elements as x, y and z; any further elements are ignored.
     */
    private static Vec3 vector(JsonArray array) {
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                array.get(2).getAsDouble());
    }

    private static Map<Spell.CastHand, Shape> load() {
        try (InputStream in = GavelGeometry.class.getResourceAsStream(
                "/assets/bks_spellcraft/gavel_geometry.json")) {
            if (in == null) throw new IllegalStateException("Missing Gavel model geometry");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("hands");
            EnumMap<Spell.CastHand, Shape> shapes = new EnumMap<>(Spell.CastHand.class);
            for (Spell.CastHand hand : Spell.CastHand.values()) {
                // RIGHT reads the "right" entry and every other hand reads "left".
                JsonObject h = data.getAsJsonObject(hand == Spell.CastHand.RIGHT ? "right" : "left");
                List<Vec3> points = new ArrayList<>();
                h.getAsJsonArray("points").forEach(point -> points.add(vector(point.getAsJsonArray())));
                // A hand with no sample points is rejected at load time, so headSamples never
                // returns an empty list.
                if (points.isEmpty()) throw new IllegalStateException("Empty Gavel collision shape");
                shapes.put(hand, new Shape(vector(h.getAsJsonArray("headCentre")), List.copyOf(points)));
            }
            // The result is immutable, and every hand has an entry, so the lookups below never see
            // a missing hand.
            return Map.copyOf(shapes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Vec3 headCentre(Spell.CastHand hand) { return SHAPES.get(hand).centre(); }
    public static List<Vec3> headSamples(Spell.CastHand hand) { return SHAPES.get(hand).points(); }
}
