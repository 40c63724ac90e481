/*
 * Adds a spell-book pool to listed vanilla chest loot tables as they load. For a matching chest,
 * it builds one pool with a single roll, gated by that chest's chance. The pool holds one weighted
 * entry per eligible spell from Spells.all(), and each book carries custom data naming its spell
 * id. The pool is attached only if at least one entry went in.
 */
package com.bk.spellcraft.memory;

import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Spell books occasionally turn up in vanilla chest loot: one extra pool per listed chest,
 * rolled once with the chest's chance.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class SpellBookLoot {

    private SpellBookLoot() {
    }

    /** chest loot table → chance that a spell book is added. */
    private static final java.util.Map<String, Float> CHESTS = java.util.Map.ofEntries(
            java.util.Map.entry("chests/igloo_chest", 0.03f),
            java.util.Map.entry("chests/ruined_portal", 0.03f),
            java.util.Map.entry("chests/simple_dungeon", 0.05f),
            java.util.Map.entry("chests/abandoned_mineshaft", 0.04f),
            java.util.Map.entry("chests/pillager_outpost", 0.05f),
            java.util.Map.entry("chests/stronghold_corridor", 0.06f),
            java.util.Map.entry("chests/stronghold_crossing", 0.06f),
            java.util.Map.entry("chests/stronghold_library", 0.14f),
            java.util.Map.entry("chests/desert_pyramid", 0.06f),
            java.util.Map.entry("chests/jungle_temple", 0.06f),
            java.util.Map.entry("chests/shipwreck_treasure", 0.06f),
            java.util.Map.entry("chests/buried_treasure", 0.08f),
            java.util.Map.entry("chests/nether_bridge", 0.07f),
            java.util.Map.entry("chests/woodland_mansion", 0.12f),
            java.util.Map.entry("chests/bastion_treasure", 0.14f),
            java.util.Map.entry("chests/ancient_city", 0.16f),
            java.util.Map.entry("chests/end_city_treasure", 0.18f));

    @SubscribeEvent
    public static void onLootTableLoad(net.neoforged.neoforge.event.LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // A modded table that reuses one of these paths under its own namespace is skipped.
        if (!"minecraft".equals(id.getNamespace())) return;
        Float chance = CHESTS.get(id.getPath());
        if (chance == null) return;

        // The pool is named, rolls exactly once and is gated by the random chance, so a chest
        // never gains more than one book from it.
        LootPool.Builder pool = LootPool.lootPool()
                .name("bks_spellcraft_book")
                .setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(chance));

        int added = 0;
        for (Spell spell : Spells.all()) {
            // Melee spells with no catalyst get no book; a melee spell that has a catalyst still
            // does.
            if (spell.kind() == Spell.Kind.MELEE && spell.catalyst() == Spell.Catalyst.NONE) continue;
            if ("weapon_art".equals(spell.id())) continue;
            CompoundTag tag = new CompoundTag();
            // The spell id goes under the "Spell" key of the stack's custom data.
            tag.putString("Spell", spell.id());
            // If the eligible spells were one NOVICE and one ADEPT, the novice would be picked 4
            // times in 6. In a dungeon chest at 0.05, that gives about a 3.3% chance of a novice
            // book.
            int weight = switch (spell.tier()) { // lower tiers turn up more often
                case NOVICE -> 4;
                case APPRENTICE -> 3;
                case ADEPT -> 2;
                default -> 1;
            };
            // setComponent replaces the stack's whole CUSTOM_DATA component with this tag.
            pool.add(LootItem.lootTableItem(SpellItems.bookItem(spell))
                    .setWeight(weight)
                    .apply(SetComponentsFunction.setComponent(
                            DataComponents.CUSTOM_DATA, CustomData.of(tag))));
            added++;
        }
        // Without this check, a pool with no entries would be added whenever no spell qualifies.
        if (added > 0) {
            event.getTable().addPool(pool.build());
        }
    }
}
