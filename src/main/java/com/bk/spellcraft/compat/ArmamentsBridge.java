package com.bk.spellcraft.compat;

import com.bk.spellcraft.vfx.entity.SurgePalette;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Resolves BK's Armaments ({@code er_animations}) items to the animation
 * identity Spellcraft reasons about: the weapon {@link Family} and the
 * {@link SurgePalette} matching the blade's legendary name or reforge suffix.
 *
 * <p>Everything returns {@code null} when the mod is not installed, so
 * callers never branch on installation themselves.
 */
public final class ArmamentsBridge {

    public static final String MOD_ID = "er_animations";

    /**
     * Cached after the first query; null means not asked yet. The field is unsynchronized, so
     * concurrent first calls may each query ModList, which gives the same answer.
     */
    private static Boolean present;

    private ArmamentsBridge() {}

    public static boolean installed() {
        if (present == null) present = ModList.get().isLoaded(MOD_ID);
        return present;
    }

    /** The family the item's animation belongs to, or {@code null}. */
    public static Family familyOf(ItemStack stack) {
        String path = pathOf(stack);
        if (path == null) return null;
        // A path matches a base when it is the base or extends it across an underscore.
        for (Map.Entry<String, Family> e : BASES.entrySet()) {
            // For example, "claymore_fiery" matches "claymore", but "claymores" matches nothing.
            if (path.equals(e.getKey()) || path.startsWith(e.getKey() + "_")) return e.getValue();
        }
        return null;
    }

    /** Whether the item belongs to the greatsword family (greatsword plus reforges). */
    public static boolean isGreatsword(ItemStack stack) {
        return familyOf(stack) == Family.GREATSWORD;
    }

    /**
     * The palette an Armaments blade was forged toward: the
     * {@link #LEGENDARY} name match first, else the last underscore-separated
     * token of the item id looked up in {@link #REFORGE}. {@code null} for
     * unreforged blades and non-Armaments stacks.
     */
    public static SurgePalette paletteOf(ItemStack stack) {
        String path = pathOf(stack);
        if (path == null) return null;
        // The legendary lookup is an exact match on the whole path. A legendary carrying a suffix,
        // such as "dark_moon_greatsword_frosty", misses it and takes the REFORGE palette (ICE).
        SurgePalette legendary = LEGENDARY.get(path);
        if (legendary != null) return legendary;
        // Only the text after the last underscore is a reforge token. "claymore_fiery" gives
        // "fiery" and so FIRE. "long_sword" gives "sword", which is not a key, so null. "claymore"
        // has no underscore and returns null here.
        int cut = path.lastIndexOf('_');
        if (cut < 0) return null;
        return REFORGE.get(path.substring(cut + 1));
    }

    /**
     * The heavy-attack animation clip for a family, or {@code null} when
     * Armaments is absent or no family is given.
     */
    public static String heavyClip(Family family) {
        if (!installed() || family == null) return null;
        // This switch covers every constant with no default, so a new Family constant fails to
        // compile until it gets a clip here.
        return switch (family) {
            case GREATSWORD -> "er_animations:biped/greatsword/biped_greatsword_skill_heavy_horizontal_attack";
            case SWORD -> "er_animations:biped/sword/biped_sword_twohanded_dash_heavy";
            case KATANA -> "er_animations:biped/katana/biped_katana_twohanded_dash_heavy";
        };
    }

    /**
     * The second heavy-attack clip, offered only for greatswords. Other
     * families return {@code null}.
     */
    public static String secondHeavyClip(Family family) {
        return installed() && family == Family.GREATSWORD
                ? "er_animations:biped/greatsword/biped_greatsword_skill_second_heavy_horizontal_attack" : null;
    }

    /** The coarse animation families Spellcraft distinguishes. */
    public enum Family { GREATSWORD, SWORD, KATANA }

    private static String pathOf(ItemStack stack) {
        // Checking installed() here makes every lookup return null when Armaments is absent.
        if (stack == null || stack.isEmpty() || !installed()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !MOD_ID.equals(id.getNamespace())) return null;
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so keys
        // always compare the same way.
        return id.getPath().toLowerCase(Locale.ROOT);
    }

    /** Base item id -> family. */
    private static final Map<String, Family> BASES = Map.ofEntries(
            Map.entry("lordsworns_greatsword", Family.GREATSWORD),
            Map.entry("knights_greatsword", Family.GREATSWORD),
            Map.entry("banished_knights_greatsword", Family.GREATSWORD),
            Map.entry("bastard_sword", Family.GREATSWORD),
            Map.entry("claymore", Family.GREATSWORD),
            Map.entry("executioners_greatsword", Family.GREATSWORD),
            Map.entry("flamberge", Family.GREATSWORD),
            Map.entry("forked_greatsword", Family.GREATSWORD),
            Map.entry("gargoyles_greatsword", Family.GREATSWORD),
            Map.entry("dark_moon_greatsword", Family.GREATSWORD),
            Map.entry("golden_order_greatsword", Family.GREATSWORD),
            Map.entry("greatsword_of_solitude", Family.GREATSWORD),
            Map.entry("ordoviss_greatsword", Family.GREATSWORD),
            Map.entry("blasphemous_blade", Family.GREATSWORD),
            Map.entry("greatsword_of_serpent_hunting", Family.GREATSWORD),
            Map.entry("broadsword", Family.SWORD),
            Map.entry("long_sword", Family.SWORD),
            Map.entry("lothric_knight_sword", Family.SWORD),
            Map.entry("uchigatana", Family.KATANA));

    /** Reforge suffix token -> surge palette. */
    private static final Map<String, SurgePalette> REFORGE = Map.of(
            "frosty", SurgePalette.ICE,
            "fiery", SurgePalette.FIRE,
            "holy", SurgePalette.HOLY,
            "magic", SurgePalette.MOON,
            "dark", SurgePalette.VOID,
            "bloody", SurgePalette.DEATH,
            "occult", SurgePalette.VOID,
            "poisonous", SurgePalette.DEATH);

    /** Named legendaries -> palette. */
    private static final Map<String, SurgePalette> LEGENDARY = Map.of(
            "dark_moon_greatsword", SurgePalette.MOON,
            "golden_order_greatsword", SurgePalette.HOLY,
            "blasphemous_blade", SurgePalette.FIRE,
            "greatsword_of_serpent_hunting", SurgePalette.BOLT,
            "ordoviss_greatsword", SurgePalette.HOLY,
            "greatsword_of_solitude", SurgePalette.VOID);
}
