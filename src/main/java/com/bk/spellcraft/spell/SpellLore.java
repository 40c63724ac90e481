/*
 * Maps spell id strings to a school of magic and a tier through one fixed table built when the
 * class loads. Each id maps to a private record holding both values, so school() and tier() each
 * answer with a single lookup. Any id missing from the table gets the shared fallback pair,
 * Glintstone and Adept. Map.ofEntries rejects duplicate keys, so listing an id twice makes class
 * initialisation throw and the whole class unusable. Every id in the table must therefore be
 * distinct, and the table cannot be changed at runtime.
 */
package com.bk.spellcraft.spell;

import java.util.Map;

/**
 * Holds only static members and nested types. Callers reach it through the two lookup methods and
 * the two enums, never through an instance.
 */
public final class SpellLore {

    /** A spell's school of magic. Each carries a display colour. */
    public enum School {
        /**
         * Each colour is a 24-bit RGB value with no alpha byte. For example, 0xE8621E splits into
         * red 0xE8 = 232, green 0x62 = 98 and blue 0x1E = 30.
         */
        FIRE("Fire", 0xE8621E),
        WIND("Wind", 0xB0D9C0),
        FROST("Frost", 0x72FFF3),
        BLOOD("Blood", 0xC02A2A),
        CORRUPTION("Corruption", 0x86932F),
        HOLY("Holy", 0xF0CC6E),
        LIGHTNING("Lightning", 0x5CB2FF),
        PSYCHIC("Psychic", 0xDD6FFF),
        GLINTSTONE("Glintstone", 0x9965FF),
        SCULK("Sculk", 0x2FBFAE),
        /**
         * Adding a constant here does not classify any spell. A spell only gets a school through a
         * row in the table below, or through the Glintstone fallback.
         */
        POISON("Poison", 0x8FD14F);

        /**
         * Display text kept apart from the constant's name, so name() stays upper-case while the
         * label reads as a word.
         */
        private final String label;
        /**
         * Stored as a plain int with the top byte zero. Every value here stays below 0x1000000.
         */
        private final int color;

        /**
         * Enum constructors run once per constant when the enum class initialises. Label and
         * colour are fixed for the life of the program.
         */
        School(String label, int color) {
            this.label = label;
            this.color = color;
        }

        /** The school's readable name. */
        public String label() {
            // Returns the stored text unchanged. No translation or formatting happens here.
            return label;
        }

        /** The school's RGB colour. */
        public int color() {
            // Returns the packed int as declared. Callers that need alpha or separate channels
            // must derive them from it.
            return color;
        }
    }

    /**
     * A spell's tier — how advanced the magic is within its school.
     */
    public enum Tier {
        /**
         * Declaration order sets the ordinals from NOVICE = 0 up to MASTER = 4. compareTo on two
         * tiers therefore ranks them from least to most advanced.
         */
        NOVICE("Novice"),
        APPRENTICE("Apprentice"),
        ADEPT("Adept"),
        EXPERT("Expert"),
        /**
         * MASTER is last, so it has the highest ordinal and values() lists it at the end.
         */
        MASTER("Master");

        /**
         * Display text only. Ranking between tiers comes from the ordinal, not from this string.
         */
        private final String label;

        /**
         * Runs once per constant during enum initialisation, binding each tier to its fixed label.
         */
        Tier(String label) {
            this.label = label;
        }

        /** The tier's readable name. */
        public String label() {
            // Returns the label stored at construction, for example "Apprentice" for APPRENTICE.
            return label;
        }
    }

    /** A spell's school and tier, paired so one lookup resolves both. */
    private record Entry(School school, Tier tier) {
    }

    /** Fallback for a spell with no entry. */
    private static final Entry DEFAULT = new Entry(School.GLINTSTONE, Tier.ADEPT);

    // The classification table. Adding a spell? Add it here so it isn't "Glintstone".
    private static final Map<String, Entry> BY_ID = Map.ofEntries(
            // -- Holy --------------------------------------------------------------
            entry("rejection", School.HOLY, Tier.APPRENTICE),
            entry("wrath_of_gold", School.HOLY, Tier.EXPERT),
            entry("heal", School.HOLY, Tier.APPRENTICE),

            // -- Fire --------------------------------------------------------------
            entry("flame_sling", School.FIRE, Tier.APPRENTICE),
            entry("flame_fall_upon_them", School.FIRE, Tier.ADEPT),
            entry("giantsflame_take_thee", School.FIRE, Tier.EXPERT),
            entry("messmers_orb", School.FIRE, Tier.MASTER),
            entry("o_flame", School.FIRE, Tier.APPRENTICE),
            entry("great_fireball", School.FIRE, Tier.EXPERT),
            entry("flame_fan", School.FIRE, Tier.APPRENTICE),
            entry("fire_surge", School.FIRE, Tier.NOVICE),
            entry("dragonfire", School.FIRE, Tier.APPRENTICE),
            entry("burn_o_flame", School.FIRE, Tier.ADEPT),
            entry("way_of_fire", School.FIRE, Tier.ADEPT),
            entry("volcanic_path", School.FIRE, Tier.ADEPT),
            entry("volcanic_path_80", School.FIRE, Tier.ADEPT),
            entry("volcanic_path_65", School.FIRE, Tier.ADEPT),
            entry("volcanic_path_50", School.FIRE, Tier.ADEPT),
            entry("whirl_o_flame", School.FIRE, Tier.APPRENTICE),
            entry("fire_tornado", School.FIRE, Tier.EXPERT),
            entry("fire_serpent", School.FIRE, Tier.ADEPT),
            entry("floating_chaos", School.FIRE, Tier.ADEPT),
            entry("fire_bolt", School.FIRE, Tier.NOVICE),
            entry("dracarys", School.FIRE, Tier.ADEPT),

            // -- Lightning ---------------------------------------------------------
            entry("lightning_spear", School.LIGHTNING, Tier.ADEPT),

            // -- Poison ------------------------------------------------------------
            entry("poison_mist", School.POISON, Tier.NOVICE),
            entry("black_flame", School.POISON, Tier.ADEPT),

            // -- Holy --------------------------------------------------------------
            entry("orders_bolt", School.HOLY, Tier.NOVICE),
            entry("discus_of_light", School.HOLY, Tier.APPRENTICE),
            entry("lance_of_light", School.HOLY, Tier.MASTER),
            entry("triple_rings_of_light", School.HOLY, Tier.ADEPT),
            entry("radagons_rings_of_light", School.HOLY, Tier.ADEPT),
            entry("crucible_breath", School.HOLY, Tier.ADEPT),
            entry("golden_ray", School.HOLY, Tier.ADEPT),
            entry("golden_arcs", School.HOLY, Tier.ADEPT),
            entry("elden_stars", School.HOLY, Tier.MASTER),
            entry("light_of_miquella", School.HOLY, Tier.MASTER),

            // -- Corruption --------------------------------------------------------
            entry("rot_bolt", School.CORRUPTION, Tier.APPRENTICE),
            entry("rot_breath", School.CORRUPTION, Tier.ADEPT),
            entry("pest_threads", School.CORRUPTION, Tier.ADEPT),
            entry("gnaw", School.CORRUPTION, Tier.ADEPT),
            entry("scarlet_bloom", School.CORRUPTION, Tier.EXPERT),

            entry("red_prince_trial", School.FIRE, Tier.MASTER),
            entry("sunfire", School.FIRE, Tier.MASTER),
            entry("sunfire_burst", School.FIRE, Tier.MASTER),
            entry("big_bang", School.GLINTSTONE, Tier.MASTER),
            entry("fleeting_microcosm", School.GLINTSTONE, Tier.MASTER),

            entry("frostbite", School.FROST, Tier.NOVICE),
            entry("blood_spray", School.BLOOD, Tier.NOVICE),
            entry("blood_bolt", School.BLOOD, Tier.APPRENTICE),
            entry("greater_frostbite", School.FROST, Tier.ADEPT),
            entry("blood_tide", School.BLOOD, Tier.EXPERT),
            entry("blood_burst", School.BLOOD, Tier.ADEPT),
            entry("circling_rings", School.HOLY, Tier.ADEPT),
            entry("crimson_rain", School.BLOOD, Tier.ADEPT),
            entry("crimson_fan", School.BLOOD, Tier.ADEPT),
            entry("blood_talons", School.BLOOD, Tier.ADEPT),
            entry("fly_swarm", School.BLOOD, Tier.EXPERT),

            entry("greatblade_phalanx", School.GLINTSTONE, Tier.ADEPT),

            entry("rite_of_spears", School.HOLY, Tier.EXPERT),

            // -- Frost -------------------------------------------------------------
            entry("zamor_ice_storm", School.FROST, Tier.ADEPT),
            entry("long_night_blizzard", School.FROST, Tier.MASTER),
            entry("frost_breath", School.FROST, Tier.NOVICE),
            entry("ice_lance", School.FROST, Tier.APPRENTICE),
            entry("frost_arc", School.FROST, Tier.ADEPT),
            entry("hail_volley", School.FROST, Tier.APPRENTICE),
            entry("rime_burst", School.FROST, Tier.ADEPT),
            entry("mass_of_putrescence", School.FROST, Tier.ADEPT),
            entry("vortex_of_putrescence", School.FROST, Tier.EXPERT),

            entry("soul_breath", School.SCULK, Tier.APPRENTICE),
            entry("abyss_eruption", School.SCULK, Tier.EXPERT),
            entry("lifehunt_scythe", School.BLOOD, Tier.ADEPT),
            entry("night_shard", School.GLINTSTONE, Tier.NOVICE),
            entry("night_comet", School.GLINTSTONE, Tier.ADEPT),

            entry("gravity_bolt", School.GLINTSTONE, Tier.NOVICE),
            entry("rock_sling", School.GLINTSTONE, Tier.APPRENTICE),
            entry("collapsing_stars", School.GLINTSTONE, Tier.ADEPT),
            entry("gravity_well", School.GLINTSTONE, Tier.EXPERT),
            entry("rock_blast", School.GLINTSTONE, Tier.ADEPT),

            // -- Sculk -------------------------------------------------------------
            entry("deep_soul", School.SCULK, Tier.ADEPT),
            entry("great_deep_soul", School.SCULK, Tier.EXPERT),
            entry("great_souls_of_dregs", School.SCULK, Tier.MASTER),

            entry("stars_of_ruin", School.GLINTSTONE, Tier.MASTER),

            entry("gravitational_missile", School.GLINTSTONE, Tier.EXPERT),
            entry("meteorite_of_astel", School.GLINTSTONE, Tier.MASTER),
            entry("blades_of_stone", School.GLINTSTONE, Tier.ADEPT),

            // -- Psychic -----------------------------------------------------------
            entry("all_mighty_push", School.PSYCHIC, Tier.MASTER),

            // -- Glintstone -------------------------------------------------------
            entry("academy_marble", School.GLINTSTONE, Tier.NOVICE),
            entry("glintstone_pebble", School.GLINTSTONE, Tier.NOVICE),
            entry("glintstone_shard", School.GLINTSTONE, Tier.NOVICE),
            entry("great_glintstone_shard", School.GLINTSTONE, Tier.APPRENTICE),
            entry("glintstone_arc", School.GLINTSTONE, Tier.APPRENTICE),
            entry("carian_slicer", School.GLINTSTONE, Tier.APPRENTICE),
            entry("carian_greatsword", School.GLINTSTONE, Tier.ADEPT),
            entry("great_arc", School.GLINTSTONE, Tier.ADEPT),
            entry("grand_arc", School.GLINTSTONE, Tier.EXPERT),
            entry("colossal_arc", School.GLINTSTONE, Tier.MASTER),
            entry("titan_arc", School.GLINTSTONE, Tier.MASTER),
            entry("horizon_arc", School.GLINTSTONE, Tier.MASTER),
            entry("crystal_burst", School.GLINTSTONE, Tier.APPRENTICE),
            entry("glintstone_phalanx", School.GLINTSTONE, Tier.APPRENTICE),
            entry("glintstone_comet", School.GLINTSTONE, Tier.ADEPT),
            entry("glintstone_stars", School.GLINTSTONE, Tier.ADEPT),
            entry("great_glintstone_comet", School.GLINTSTONE, Tier.EXPERT),
            entry("star_shower", School.GLINTSTONE, Tier.EXPERT),
            entry("shattering_crystals", School.GLINTSTONE, Tier.EXPERT),
            entry("crystal_barrage", School.GLINTSTONE, Tier.APPRENTICE),
            entry("crystal_torrent", School.GLINTSTONE, Tier.ADEPT),
            entry("cannon_of_haima", School.GLINTSTONE, Tier.EXPERT),
            entry("shard_spiral", School.GLINTSTONE, Tier.APPRENTICE),
            entry("crystal_release", School.GLINTSTONE, Tier.ADEPT),
            entry("gavel_of_haima", School.GLINTSTONE, Tier.EXPERT),


            entry("lorettas_greatbow", School.GLINTSTONE, Tier.EXPERT),
            
            entry("carian_assassin", School.GLINTSTONE, Tier.ADEPT),
            entry("carian_duelist", School.GLINTSTONE, Tier.APPRENTICE),
            entry("carian_queensguard", School.GLINTSTONE, Tier.EXPERT),
            entry("carian_knight", School.GLINTSTONE, Tier.EXPERT),
            entry("fireball", School.FIRE, Tier.ADEPT),
            entry("catch_flame", School.FIRE, Tier.NOVICE),
            entry("flame_ritual", School.FIRE, Tier.ADEPT),
            entry("flame_of_the_fell_god", School.FIRE, Tier.EXPERT),
            entry("fire_meteor", School.FIRE, Tier.EXPERT),
            entry("comet_azur", School.GLINTSTONE, Tier.MASTER)

    );

    /**
     * The private constructor blocks instantiation, so all access goes through the static lookups.
     */
    private SpellLore() {
    }

    /** A spell's school, or Glintstone if it is unknown. */
    public static School school(String spellId) {
        // Looks up the exact id string. The match is case-sensitive and has no prefix matching, so
        // "fire_bolt" yields FIRE while "Fire_Bolt" or "fire_bolt_2" miss and yield GLINTSTONE. A
        // caller cannot tell an unknown id from a real Glintstone spell by this result alone.
        return BY_ID.getOrDefault(spellId, DEFAULT).school();
    }

    /** A spell's tier, or Adept if it is unknown. */
    public static Tier tier(String spellId) {
        // Uses the same table and fallback as school(), so one id always yields a matching pair.
        // For example, "fire_bolt" gives NOVICE and "comet_azur" gives MASTER, while any id absent
        // from the table gives ADEPT. Separate variants such as "volcanic_path_80" are looked up
        // as separate keys and need their own rows.
        return BY_ID.getOrDefault(spellId, DEFAULT).tier();
    }

    /**
     * Wraps one school and tier into the record and pairs it with its id. This keeps each table
     * row to a single call. Map.entry throws NullPointerException on a null key or value, so a row
     * with a null argument fails at class initialisation.
     */
    private static Map.Entry<String, Entry> entry(String id, School school, Tier tier) {
        // The returned entry is immutable. Map.ofEntries copies its key and value into the table,
        // so nothing outside can change a classification later.
        return Map.entry(id, new Entry(school, tier));
    }
}
