package com.bk.spellcraft.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * The single read-only seam to {@code bk_levels}' stat attributes. The
 * attributes are looked up by id in {@code BuiltInRegistries.ATTRIBUTE} once
 * and cached; a missing attribute reads as {@code null}.
 */
public final class BkLevelsBridge {

    /**
     * Set after all four lookups, and set even when some are missing. A first call made before
     * bk_levels has registered its attributes leaves those stats null for the rest of the session.
     */
    private static boolean resolved;
    private static Attribute mind, intelligence, faith, dexterity;

    private BkLevelsBridge() {}

    /** Looks the four stats up on the first call; later calls reuse the result. */
    private static void resolve() {
        if (resolved) return;
        mind = attr("mind");
        intelligence = attr("intelligence");
        faith = attr("faith");
        dexterity = attr("dexterity");
        resolved = true;
    }

    private static Attribute attr(String id) {
        // Returns null when nothing is registered under the id, which read() treats as an absent
        // stat.
        return BuiltInRegistries.ATTRIBUTE.get(
                ResourceLocation.fromNamespaceAndPath("bk_levels", id));
    }

    /** True iff the mind stat is registered. */
    public static boolean present() { resolve(); return mind != null; }

    public static Integer mind(Player player) { resolve(); return read(player, mind); }

    public static Integer intelligence(Player player) { resolve(); return read(player, intelligence); }

    public static Integer faith(Player player) { resolve(); return read(player, faith); }

    public static Integer dexterity(Player player) { resolve(); return read(player, dexterity); }

    private static Integer read(Player player, Attribute attribute) {
        if (attribute == null || player == null) return null;
        AttributeInstance instance = player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
        // Rounds to the nearest integer, so 9.5 reads as 10 and 9.49 as 9. Returns null when the
        // player has no instance of the attribute.
        return instance == null ? null : (int) Math.round(instance.getValue());
    }
}
