/*
 * Starts the game and checks the startup log for several things: the mod's construction, its
 * registry counts, the applied mixins, Epic Fight's presets and the joined player. Most tests only
 * read the text returned by startup. itemsAndCreativeTab also lists the spells and the creative
 * tab and gives items, comparing positions between the two lists.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** The game loads the mod, its registries (items and tab, attribute, entities, particles, sounds) and Epic Fight's parts. */
class StartTest {
    /** Constructor, registries and setup events run, the mixins whose targets load at the start apply, and a player joins. */
    @Test
    void gameLoadsTheMod() {
        try (Main.Game game = Main.open()) {
            String start = game.startup();
            assertTrue(start.contains("constructed bks_spellcraft (SpellCraftMod)"), start);
            assertTrue(start.contains("commands: [") && start.contains("/spellcraft]"), start);
            // Any target left untransformed or any subscriber skipped fails the start.
            assertFalse(start.contains("left untransformed") || start.contains("skipped subscriber"), start);
            for (String mixin : List.of("IronCastJumpMixin", "CastSprintMixin", "ParticleQueues", "SpellSpriteUploadMixin",
                    "SpellSpriteVisibleMixin", "CastGuardMixin"))
                assertTrue(start.contains("mixin: " + mixin + " applied to "), mixin + "\n" + start);
            assertTrue(start.contains("Dev joined the world"), start);
            // The joined player starts with a full own pool.
            assertTrue(game.apply("/spellcraft mem").contains("Mana: 100/100 (own pool)"));
        }
    }

    /** A book per bundled spell, 19 staves, the blade and the grip; the tab lists the books in spell order, then the staves. */
    @Test
    void itemsAndCreativeTab() {
        try (Main.Game game = Main.open()) {
            assertTrue(game.startup().contains("registries: 53 items,"));
            // The list is one chat line; stripping its prefix and splitting on ", " gives the
            // spell ids in order.
            List<String> spells = List.of(game.apply("/spellcraft list").strip().replace("chat: Spells: ", "").split(", "));
            // Skips the header line and keeps each line's text between the last "(" and the final
            // character, where the tab prints the item id.
            List<String> tab = Stream.of(game.apply("creative bks_spellcraft:main").split("\n")).skip(1)
                    .map(l -> l.substring(l.lastIndexOf('(') + 1, l.length() - 1)).toList();
            assertEquals(29, spells.size());
            assertEquals(48, tab.size(), tab.toString());
            // The first 29 entries are the books, each matching the spell at the same position in
            // the list.
            for (int i = 0; i < 29; i++) assertEquals("bks_spellcraft:" + spells.get(i) + "_spell_book", tab.get(i));
            // Entries 29 to 47 are the 19 staves: ids that contain "staff" or end in "scepter".
            assertTrue(tab.subList(29, 48).stream().allMatch(id -> id.contains("staff") || id.endsWith("scepter")), tab.toString());
            assertTrue(game.apply("give bks_spellcraft:heal_spell_book").contains("given: Apprentice Spell Book: Heal"));
            assertTrue(game.apply("give bks_spellcraft:conjured_blade").contains("given: Conjured Blade"));
            assertTrue(game.apply("give bks_spellcraft:phantom_grip").contains("given: Phantom Grip"));
        }
    }

    /** Players carry bks_spellcraft:max_mana (default 100), which caps the own pool they start with. */
    @Test
    void playersHaveMaxMana() {
        try (Main.Game game = Main.open()) {
            String start = game.startup();
            assertTrue(start.contains(" 1 attributes"), start);
            // At join, the mana data goes from unset to the 100 that max_mana allows.
            assertTrue(start.contains("data: bks_spellcraft:mana (none) -> 100.0f"), start);
            assertTrue(game.apply("/spellcraft mem").contains("Mana: 100/100"));
        }
    }

    /** The mod's 5 entity types (beside the game's 4), 237 particle families and 100 sound events. */
    @Test
    void entitiesParticlesAndSoundsRegistered() {
        try (Main.Game game = Main.open()) {
            String start = game.startup();
            assertTrue(start.contains("9 entity types, 237 particle types, 100 sounds,"), start);
        }
    }

    /** The mod's clips and the staff preset (bound to the 19 staves); without Armaments no staff heavy skills. */
    @Test
    void animationsPresetAndArmamentsSkills() {
        try (Main.Game game = Main.open()) {
            String start = game.startup();
            assertTrue(start.contains("bks_spellcraft=763"), start);
            assertTrue(start.contains("weapon presets: [bks_spellcraft:staff]"), start);
            assertTrue(start.contains("items given a weapon preset: 19"), start);
            // Without Armaments no skills line is logged at all.
            assertFalse(start.contains("skills:"), start);
        }
    }
}
