/*
 * Holds a static, key-indexed table of spell rows built once in the class initializer. Each row is
 * a mutable string-keyed map; page() seeds it with every field of a FlightSpells preset, then lays
 * the row's cast pairs over it, so a cast pair with the same key replaces the preset value.
 * Readers pull values through typed getters that fall back to defaults when a key is missing or
 * holds the wrong type, and spec() turns the spec fields back into a FlightSpec. An unknown key
 * throws rather than returning null.
 */
package com.bk.spellcraft.vfx.flight;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The page catalog (data-driven): one row of flat key/value data per ranged spell, read by key.
 *
 * <p>A row holds two kinds of field. Spec fields build the spell's {@link FlightSpec} (school,
 * tier, fig, L, bodyL, rw, ribbon, trail, burst, rays, size, sx, roll, impactScale and the fire
 * dressing). Cast fields steer {@link PageCast}: path, count, fly, stagger, cone, fan, speed,
 * range, homing, pierce and the rest, plus named subs such as {@code sats} and {@code beam}.
 * {@link EldenSpellProfiles#apply} layers the per-spell adjustments over a row at cast time.
 */
public final class PageSpells {
    private PageSpells() {}

    /** One spell's row. {@code v} is open so profiles can copy and override values. */
    public static final class Row {
        public final String key;
        /**
         * The row returned by row() is the instance stored in ROWS, so a write to this map is seen
         * by every later reader of that key.
         */
        public final Map<String, Object> v = new HashMap<>();

        private Row(String key) {
            this.key = key;
        }

        /** A row from key/value pairs; an odd count or a non-String key fails. */
        public static Row of(String key, Object... kv) {
            Row row = new Row(key);
            put(row.v, kv);
            return row;
        }

        /** Any number, coerced; {@code def} when absent. */
        public float f(String k, float def) { return num(v.get(k), def).floatValue(); }

        /**
         * Any Number is truncated by intValue, so a stored 2.7F reads as 2; a non-number gives
         * def.
         */
        public int i(String k, int def) { return num(v.get(k), def).intValue(); }

        /** True only for a stored true. */
        public boolean b(String k) { return Boolean.TRUE.equals(v.get(k)); }

        /**
         * True even when the stored value is null or not a number.
         */
        public boolean has(String k) { return v.containsKey(k); }

        /** The named sub, or null when the row has none. */
        public Sub sub(String k) { return v.get(k) instanceof Sub s ? s : null; }

        /** How the projectiles travel: line (the default), stream, lob, ground, hover, wave, ... */
        public String path() { return v.get("path") instanceof String s ? s : "line"; }

        /** Projectiles per cast; a charged cast reads chargedCount when the row has one. */
        public int count(boolean charged) {
            // A charged cast with no chargedCount key falls back to count: flamefall charged gives
            // 7, burst charged 9, and sling gives 1 either way.
            return charged && has("chargedCount") ? i("chargedCount", 1) : i("count", 1);
        }

        /** Flight ticks a projectile is paced for. */
        public int fly() { return i("fly", 20); }

        /** Flight length of the body. */
        public float L() { return f("L", 1F); }

        /** The flight spec the row's spec fields describe; unset dressing takes FlightSpec.of's defaults. */
        public FlightSpec spec() {
            // rw is read first because the default bodyL is 2.9 times it; rw 0.2 gives a bodyL of
            // 0.58 when none is set.
            float rw = f("rw", 0.2F);
            // School and Tier names are upper-cased and passed to valueOf, which throws for a name
            // matching no constant.
            return new FlightSpec(
                    School.valueOf(text("school", "glint")),
                    FlightSpec.Tier.valueOf(text("tier", "mid")),
                    L(), f("bodyL", rw * 2.9F), rw, i("ribbon", 0), f("trail", 0F), i("burst", 0), i("rays", 0),
                    f("smoke", 1F), f("pool", 0F), f("pillar", 0F), f("after", 1F), i("afterburn", 0),
                    i("shatter", 0), figure(), f("tilt", 0F), f("roll", 0F), f("sx", 1F),
                    b("streak"), b("fxFire"), f("size", 1F), f("impactScale", 1F));
        }

        /** "cube" is the box marble; other names are figure names in lower case. */
        private FlightSpec.Figure figure() {
            String fig = text("fig", "marble");
            // text() has already upper-cased the name, so "cube" arrives as CUBE and maps to
            // MARBLE; any other name matching no Figure makes valueOf throw.
            return fig.equals("CUBE") ? FlightSpec.Figure.MARBLE : FlightSpec.Figure.valueOf(fig);
        }

        private String text(String k, String def) {
            // A missing or non-String value takes def, and both are upper-cased with the root
            // locale, so the result does not depend on the system locale.
            return (v.get(k) instanceof String s ? s : def).toUpperCase(Locale.ROOT);
        }
    }

    /** A named group of values inside a row, e.g. {@code sats} or {@code beam}. */
    public static final class Sub {
        /**
         * Unlike Row's map this one is private, so outside PageSpells a Sub can only be read.
         */
        private final Map<String, Object> v = new HashMap<>();

        private Sub() {}

        public static Sub of(Object... kv) {
            Sub sub = new Sub();
            put(sub.v, kv);
            return sub;
        }

        public float f(String k, float def) { return num(v.get(k), def).floatValue(); }

        public int i(String k, int def) { return num(v.get(k), def).intValue(); }
    }

    private static void put(Map<String, Object> into, Object... kv) {
        // An odd count throws before any pair is stored; a non-String key fails its cast with a
        // ClassCastException after the earlier pairs are already in, and a repeated key keeps its
        // last value.
        if (kv.length % 2 != 0) throw new IllegalArgumentException("Unpaired page value " + kv[kv.length - 1]);
        for (int n = 0; n < kv.length; n += 2) into.put((String) kv[n], kv[n + 1]);
    }

    private static Number num(Object value, Number def) {
        // A null or non-Number value gives def, so a key holding a String silently reads as the
        // default.
        return value instanceof Number n ? n : def;
    }

    /**
     * Only page() writes this map, from the static block below, so the set of keys is fixed once
     * the class has loaded.
     */
    private static final Map<String, Row> ROWS = new HashMap<>();

    /** The shared row for {@code key}; a key with no row fails at once. */
    public static Row row(String key) {
        Row row = ROWS.get(key);
        if (row == null) throw new IllegalArgumentException("No page row '" + key + "'");
        return row;
    }

    /**
     * A row whose spec fields are a {@link FlightSpells} preset, followed by its cast fields.
     * Later pairs win, so a row can still override a preset value.
     */
    private static void page(String key, FlightSpec spec, Object... cast) {
        // Tier and figure names are stored in lower case; text() upper-cases them again when
        // spec() reads them.
        Row row = Row.of(key,
                "school", spec.school().key(), "tier", spec.tier().name().toLowerCase(Locale.ROOT),
                "fig", spec.figure().name().toLowerCase(Locale.ROOT),
                "L", spec.L(), "bodyL", spec.bodyL(), "rw", spec.rw(), "ribbon", spec.ribbon(),
                "trail", spec.trail(), "burst", spec.burst(), "rays", spec.rays(),
                "smoke", spec.smokeMul(), "pool", spec.pool(), "pillar", spec.pillar(),
                "after", spec.after(), "afterburn", spec.afterburn(), "shatter", spec.shatter(),
                "tilt", spec.tilt(), "roll", spec.roll(), "sx", spec.sx(),
                "streak", spec.streak(), "fxFire", spec.fxFire(),
                "size", spec.size(), "impactScale", spec.impactScale());
        // Cast pairs go in after the preset so a same-named key replaces it, and ROWS.put replaces
        // any earlier row with this key.
        put(row.v, cast);
        ROWS.put(key, row);
    }

    // Rows for the bundled spells. Counts, fans, homing and the like that EldenSpellProfiles sets
    // per spell are left to it; the values here are what it starts from.
    static {
        // ==== Fire: the slung balls are lobs, aimed at the ground or a foe. ====
        page("sling", FlightSpells.FLAME_SLING, "path", "lob");
        // A handful of flames lobbed high onto the foe; one target takes one hit per 40 ticks.
        page("flamefall", FlightSpells.FLAME_SLING, "path", "lob",
                "count", 5, "chargedCount", 7, "spread", 2.5F, "lob", 3.0F);
        // Rows with no path key read as "line", and rows with no count or fly read 1 and 20 from
        // the getter defaults.
        page("giants", FlightSpells.GIANTSFLAME, "path", "lob");
        page("fireball", FlightSpells.FIREBALL, "path", "lob");
        // Hand spews: only their spec is read.
        page("catch", FlightSpells.CATCH_FLAME, "path", "hand");
        page("catchch", FlightSpells.CATCH_FLAME_CHARGED, "path", "hand");
        page("oflame", FlightSpells.O_FLAME, "path", "hand");

        // ==== Glintstone shots, straight down the aim. ====
        page("pebble", FlightSpells.PEBBLE);
        // These glintstone rows carry only their preset, so each casts one projectile straight
        // down the aim.
        page("swift", FlightSpells.SWIFT);
        page("great", FlightSpells.GREAT_SHARD);
        page("cometshard", FlightSpells.COMETSHARD);
        page("comet", FlightSpells.COMET);
        page("glintarc", FlightSpells.GLINT_ARC);
        page("shatter", FlightSpells.SHATTER);
        // One shard circling its line; the orbit and repeat hits come from its profile.
        page("spiral", FlightSpells.SWIFT);
        // A short spray of crystal shards in a cone.
        page("burst", FlightSpells.SHATTER_SHARD, "count", 6, "chargedCount", 9, "cone", 0.45F);
        page("stars", FlightSpells.STARS);
        // Stars loosed one after another, 3 ticks apart.
        page("shower", FlightSpells.STARS, "stagger", 3);
        page("ruin", FlightSpells.STAR_OF_RUIN);
        // The barrage's path, pacing and count are all in its profile.
        page("barrage", FlightSpells.SHATTER_SHARD);
        // One shard per call while the torrent is held.
        page("torrent", FlightSpells.SHATTER_SHARD, "cone", 0.10F);
        // The cluster's shards; CrystalReleaseEffect flies them itself.
        page("release", FlightSpells.PEBBLE);
        // haima is the only row in the glintstone group given a lob path.
        page("haima", FlightSpells.HAIMA, "path", "lob");
        // A channelled beam: width 1.3 gives a hit radius of 0.65 + 0.35 = 1.0.
        page("azur", FlightSpells.COMET, "beam", Sub.of("width", 1.3F));
    }
}
