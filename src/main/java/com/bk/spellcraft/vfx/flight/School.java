package com.bk.spellcraft.vfx.flight;

import java.util.Locale;

/**
 * The palette and sprite family for one elemental school.
 *
 * <p>Each school carries a nine-stop colour ramp and names the particle art it draws with.
 */
public enum School {
    /**
     * Each constant must list exactly nine stops after the label and art, because stop() reads
     * indexes up to 8.
     */
    GLINT("Glintstone", Art.GLINT,
            3108472, 3899530, 4822424, 5812404, 7136228, 9104107, 10940657, 13170166, 16185078),
    FIRE("Fire", Art.FIRE,
            4856328, 8006154, 11026446, 13785620, 15759902, 16752688, 16762970, 16770202, 16775392),
    FROST("Frost", Art.FROST,
            2772090, 3432858, 4159672, 5937110, 8370670, 10933238, 13166330, 14873340, 16317439),
    STARS("Stars", Art.GLINT,
            1843808, 2502534, 3359148, 4610252, 6518496, 8886508, 11254004, 13620986, 15922431),
    VOID("Void", Art.GRAVITY,
            0, 525850, 1051688, 1577532, 2366038, 3286648, 4733088, 6968776, 10258148),
    GRAVITY("Gravity", Art.GRAVITY,
            0, 656404, 1313316, 1970230, 2758734, 3941488, 5518488, 8017348, 11111144),
    DARK("Dark", Art.DARK,
            0, 131842, 329733, 527625, 791566, 1122327, 1717540, 2779964, 5227626),
    FRENZY("Frenzy", Art.GLINT,
            6961672, 9327116, 12021780, 14323744, 15970352, 16238170, 16439690, 16574904, 16709347),
    BLOOD("Blood", Art.BLOOD,
            655618, 1442308, 2360070, 3409162, 4720398, 6556180, 9178650, 12587552, 15864860),
    ROT("Scarlet Rot", Art.ROT,
            4853258, 7214096, 9642008, 12071714, 14174764, 15362622, 15896158, 16299148, 16638156),
    POISON("Poison", Art.POISON,
            3099154, 4548634, 6195746, 8039214, 10209600, 12049002, 13625492, 14938812, 15989472),
    LIGHTNING("Lightning", Art.LIGHTNING,
            2834310, 3494576, 4878296, 7246576, 10336762, 12834557, 14542846, 15660031, 16777215),
    WIND("Air / Wind", Art.GLINT,
            7829367, 9539985, 11250603, 12763842, 14013909, 15000804, 15790320, 16316664, 16777215),
    HOLY("Holy", Art.HOLY,
            7364922, 10521681, 14664560, 15714920, 16764768, 16768896, 16773022, 16774594, 16776167),
    BASALT("Basalt", Art.GRAVITY,
            197381, 526347, 921106, 1447451, 1973796, 2631727, 3421244, 4473932, 5921379);

    /**
     * The particle art family a school draws with.
     */
    public enum Art {
        GLINT("glint"),
        FIRE("fire"),
        HOLY("holyg"),
        FROST("frost"),
        DARK("dark"),
        BLOOD("blood"),
        POISON("poison"),
        GRAVITY("gravity"),
        ROT("rot"),
        LIGHTNING("lightning");

        /** Texture name prefix of this art. */
        public final String prefix;

        Art(String prefix) {
            this.prefix = prefix;
        }
    }

    public final String label;
    public final Art art;
    /** Nine colour stops, indexed 0..8. */
    public final int[] stops;

    /**
     * The varargs array is stored as passed, and nothing here checks that it holds nine values.
     */
    School(String label, Art art, int... stops) {
        this.label = label;
        this.art = art;
        this.stops = stops;
    }

    /** Colour at a 0..8 level, rounding to the nearest stop. */
    public int stop(double level) {
        // Rounds half up, so 2.5 gives stop 3 and -0.4 gives stop 0. NaN rounds to 0, and levels
        // above 8.5 clamp to stop 8.
        int i = (int) Math.round(level);
        return stops[i < 0 ? 0 : (i > 8 ? 8 : i)];
    }

    /** Stable lowercase key. */
    public String key() {
        // Locale.ROOT keeps the key the same under any default locale, such as Turkish.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this school uses the glint art without being GLINT itself. */
    public boolean borrowsArt() {
        // True for STARS, FRENZY and WIND.
        return art == Art.GLINT && this != GLINT;
    }

    /** True for every art except fire. */
    public boolean glintLike() {
        // GRAVITY, DARK, BLOOD and the other non-fire arts all count as glint-like.
        return art != Art.FIRE;
    }

    /**
     * values() returns a new array on every call, so it is cached once here. Stored ordinals
     * depend on declaration order, so reordering constants changes what they resolve to.
     */
    private static final School[] VALUES = values();

    /** Ordinal lookup, defaulting to GLINT for out-of-range values. */
    public static School byOrdinal(int o) {
        // Negative or too-large ordinals fall back to GLINT instead of throwing.
        return (o >= 0 && o < VALUES.length) ? VALUES[o] : GLINT;
    }
}
