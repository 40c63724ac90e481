/*
 * Holds the item tag keys for staves and seals; AnimatedCastPoint.focus() checks STAVES to choose
 * a staff's glow anchor.
 */
package com.bk.spellcraft.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class SpellTags {
    public static final TagKey<Item> STAVES = ItemTags.create(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "staves"));
    public static final TagKey<Item> SEALS = ItemTags.create(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "seals"));

    private SpellTags() {
    }
}
