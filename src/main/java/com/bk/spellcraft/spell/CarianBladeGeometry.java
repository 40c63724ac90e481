/*
 * Loads blade point lists from a bundled JSON file once at class initialization and hands them out
 * by blade size and hand. frame() builds a world-space basis for the hand's Tool joint by
 * transforming the origin and three unit points through AnimatedCastPoint, and Frame.point() maps
 * a local coordinate through that basis.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CarianBladeGeometry {
    /**
     * point(local) returns origin + local.x*x + local.y*y + local.z*z; for origin (1,2,3), x axis
     * (0,0,1) and local (2,0,0) it gives (1,2,5).
     */
    public record Frame(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        public Vec3 point(Vec3 local) {
            return origin.add(x.scale(local.x)).add(y.scale(local.y)).add(z.scale(local.z));
        }
    }
    public record Blade(List<Vec3> points, double padding) {}

    private static final Map<String, Blade> BLADES = load();

    private CarianBladeGeometry() {}

    private static Map<String, Blade> load() {
        try (InputStream input = CarianBladeGeometry.class.getResourceAsStream(
                "/assets/bks_spellcraft/carian_blade_geometry.json")) {
            // A missing resource throws here, during static initialization, so the class cannot be
            // used at all.
            if (input == null) throw new IllegalStateException("Missing reviewed Carian geometry");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            var blades = new HashMap<String, Blade>();
            root.getAsJsonObject("blades").entrySet().forEach(entry -> {
                JsonObject blade = entry.getValue().getAsJsonObject();
                var points = new ArrayList<Vec3>();
                blade.getAsJsonArray("points").forEach(element -> {
                    JsonArray point = element.getAsJsonArray();
                    // Each point needs at least three numbers; further entries are ignored.
                    points.add(new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(),
                            point.get(2).getAsDouble()));
                });
                blades.put(entry.getKey(), new Blade(List.copyOf(points), blade.get("padding").getAsDouble()));
            });
            return Map.copyOf(blades);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static Blade blade(boolean greatsword, Spell.CastHand hand) {
        // Keys combine size and side, so a right-handed greatsword looks up greatsword_64/right;
        // any hand other than LEFT, null included, uses right, and a key absent from the file
        // returns null.
        return BLADES.get((greatsword ? "greatsword_64" : "sword_32")
                + (hand == Spell.CastHand.LEFT ? "/left" : "/right"));
    }

    /** The hand's Tool joint as a world-space basis: the origin plus the transformed
     *  unit axes, each taken relative to the origin. */
    public static Optional<Frame> frame(LivingEntity caster, Spell.CastHand hand, float partialTick) {
        Optional<Vec3> zero = AnimatedCastPoint.of(caster, hand, Vec3.ZERO, partialTick);
        Optional<Vec3> x = AnimatedCastPoint.of(caster, hand, new Vec3(1, 0, 0), partialTick);
        Optional<Vec3> y = AnimatedCastPoint.of(caster, hand, new Vec3(0, 1, 0), partialTick);
        Optional<Vec3> z = AnimatedCastPoint.of(caster, hand, new Vec3(0, 0, 1), partialTick);
        if (zero.isEmpty() || x.isEmpty() || y.isEmpty() || z.isEmpty()) return Optional.empty();
        // Axes are differences from the origin and are not normalized, so they keep any scale in
        // the joint transform.
        return Optional.of(new Frame(zero.get(), x.get().subtract(zero.get()),
                y.get().subtract(zero.get()), z.get().subtract(zero.get())));
    }
}
