/*
 * Gives each spell an announced hit size by looking its id up in fixed name sets, falling back on
 * the spell's class when no set lists it. category() picks the size, and of() turns that size plus
 * a charge stage into an Impact. A spell from one of the two barrage sets gets the many() form of
 * that Impact, so a volley announces as a single shower. fireball() is a separate flag that does
 * not affect the size.
 */
package com.bk.spellcraft.spell;

import com.bk.spellcraft.power.Impact;

import java.util.Set;

/**
 * The spell-to-impact table: how big a hit each spell announces.
 */
public final class SpellImpacts {

    private SpellImpacts() {}

    // Per-spell rows; a spell with no row defaults by its kind.
    private static final java.util.Set<String> SMALL =
            java.util.Set.of("glintstone_pebble", "academy_marble", "glintstone_shard", "flame_sling");

    private static final java.util.Set<String> MEDIUM =
            java.util.Set.of("fire_bolt", "gravity_bolt", "blood_bolt", "rot_bolt", "night_shard",
                    "orders_bolt", "great_glintstone_shard", "glintstone_arc", "black_flame",
                    "mass_of_putrescence", "deep_soul", "discus_of_light", "gnaw");

    /**
     * These ids resolve to the same category as MEDIUM, but they are kept in their own set so that
     * many() can tell barrages apart from single hits.
     */
    private static final java.util.Set<String> MEDIUM_MANY =
            java.util.Set.of("crystal_barrage", "star_shower", "glintstone_stars", "stars_of_ruin",
                    "hail_volley", "crimson_fan", "flame_fan", "crimson_rain", "pest_threads",
                    "fly_swarm", "collapsing_stars", "elden_stars", "shard_spiral", "crystal_burst",
                    "crystal_release", "glintstone_phalanx", "blood_talons", "triple_rings_of_light",
                    "circling_rings", "shattering_crystals", "flame_fall_upon_them", "blades_of_stone",
                    "golden_arcs");

    private static final java.util.Set<String> BIG =
            java.util.Set.of("fireball", "glintstone_comet", "great_glintstone_comet", "night_comet",
                    "ice_lance", "great_arc", "grand_arc", "colossal_arc", "titan_arc", "horizon_arc",
                    "frost_arc", "great_deep_soul", "scarlet_bloom", "rime_burst", "rock_blast",
                    "abyss_eruption", "whirl_o_flame", "all_mighty_push", "gravity_well", "wrath_of_gold",
                    "burn_o_flame", "flame_ritual");

    /**
     * As with MEDIUM_MANY, these resolve to BIG, and the separate set exists only so that many()
     * can see them.
     */
    private static final java.util.Set<String> BIG_MANY =
            java.util.Set.of("rite_of_spears", "radagons_rings_of_light", "greatblade_phalanx",
                    "rock_sling", "great_souls_of_dregs");

    private static final java.util.Set<String> COLOSSAL =
            java.util.Set.of("great_fireball", "flame_of_the_fell_god", "giantsflame_take_thee",
                    "fire_meteor", "meteorite_of_astel", "gravitational_missile", "big_bang",
                    "cannon_of_haima", "light_of_miquella");

    private static final java.util.Set<String> PATH =
            java.util.Set.of("volcanic_path", "way_of_fire", "blood_tide", "fire_serpent",
                    "fire_tornado", "zamor_ice_storm");

    private static final java.util.Set<String> BEAM =
            java.util.Set.of("frost_breath", "rot_breath", "sunfire", "crystal_torrent", "comet_azur",
                    "dracarys", "dragonfire", "fire_surge", "crucible_breath");

    // Weapon art and support spells: no impact.
    private static final java.util.Set<String> NONE =
            java.util.Set.of("heal", "blood_burst", "vortex_of_putrescence", "fleeting_microcosm",
                    "floating_chaos", "long_night_blizzard", "red_prince_trial", "weapon_art");

    /** How big a hit a spell announces. */
    public enum Category { NONE, SMALL, MEDIUM, BIG, COLOSSAL, PATH, SPEW, BEAM }

    /**
     * This set is independent of category: "fireball" is also in BIG and the other three are in
     * COLOSSAL, so these spells are both a fireball and a sized hit.
     */
    private static final java.util.Set<String> FIREBALLS =
            java.util.Set.of("fireball", "great_fireball", "giantsflame_take_thee", "flame_of_the_fell_god");

    /** Whether the spell is one of the fireballs. */
    public static boolean fireball(Spell spell) {
        return FIREBALLS.contains(spell.id());
    }

    /** A spell's announced size. */
    public static Category category(Spell spell) {
        String id = spell.id();
        // The checks run top to bottom and the first match wins, so an id listed in two sets takes
        // the earlier one. A MELEE spell is NONE even if a later set names it.
        if (NONE.contains(id) || spell.kind() == Spell.Kind.MELEE) return Category.NONE;
        if (SMALL.contains(id)) return Category.SMALL;
        if (MEDIUM.contains(id) || MEDIUM_MANY.contains(id)) return Category.MEDIUM;
        if (BIG.contains(id) || BIG_MANY.contains(id)) return Category.BIG;
        if (COLOSSAL.contains(id)) return Category.COLOSSAL;
        // Besides the listed ids, any id that begins with "volcanic_path" also counts as PATH.
        if (PATH.contains(id) || id.startsWith("volcanic_path")) return Category.PATH;
        if (BEAM.contains(id)) return Category.BEAM;
        // Spells without a row announce by how they cast.
        if (spell instanceof SpewSpell) return Category.SPEW;
        if (spell instanceof StreamSpell) return Category.BEAM;
        if (spell instanceof GroundStrikeSpell) return Category.BIG;
        if (spell instanceof BuffSpell) return Category.NONE;
        // A spell that is unlisted and none of the checked types defaults to MEDIUM.
        return Category.MEDIUM;
    }

    /** Barrage spells announce as one shower, never per projectile. */
    public static boolean many(Spell spell) {
        return MEDIUM_MANY.contains(spell.id()) || BIG_MANY.contains(spell.id());
    }

    /** The impact for one cast at the given charge stage. */
    public static Impact of(Spell spell, int stage) {
        Impact base = switch (category(spell)) {
            case NONE -> Impact.NONE;
            case SMALL -> Impact.SMALL;
            case MEDIUM -> Impact.MEDIUM;
            case BIG -> Impact.BIG;
            case COLOSSAL -> Impact.COLOSSAL;
            case PATH -> Impact.PATH;
            // Only SPEW depends on the charge stage: stage 2 or higher gives SPEW_CHARGED, and
            // stage 1 or lower announces as BIG.
            case SPEW -> stage > 1 ? Impact.SPEW_CHARGED : Impact.BIG;
            case BEAM -> Impact.BEAM;
        };
        // Example: "crystal_barrage" is in MEDIUM_MANY, so its category is MEDIUM and base is
        // Impact.MEDIUM. Since many() is true, the result is Impact.MEDIUM.many().
        return many(spell) ? base.many() : base;
    }
}
