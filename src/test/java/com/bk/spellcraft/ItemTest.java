/*
 * Checks the mod's items through a live game: spell books and their tooltips, learning from a
 * book, the staff's socket tooltip, and spell books in chest loot. Items are given and used
 * through commands, and select prints the tooltip of the held item. The tests show that a book is
 * used up only when it teaches in survival, and that a staff's sockets follow the first four
 * memory slots, with other staves catching up on the next tick. The loot test rolls two loot
 * tables many times and compares how often books appear.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** Spell books, the staff tooltip and sockets, spell books in chest loot. */
class ItemTest {
    /**
     * Using the book teaches and memorizes its spell, plays the book sounds and uses the book up.
     */
    @Test
    void spellBookTeachesItsSpell() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // The tooltip shows the school, tier, mana cost and charge-version count of the spell.
            String out = game.apply("give bks_spellcraft:flame_sling_spell_book");
            assertTrue(out.contains("given: Apprentice Spell Book: Flame Sling (bks_spellcraft:flame_sling_spell_book)\n"
                    + "    | Fire · Apprentice\n    | Right-click to commit to memory.\n    | Mana: 8\n"
                    + "    | 2 charge versions - hold your casting button."), out);
            // select 0 reprints the held slot after use, so its contents can be checked.
            out = game.run("use", "select 0", "/spellcraft mem");
            assertTrue(out.contains("action bar: Learned Flame Sling - memorized."), out);
            assertTrue(out.contains("sounds: minecraft:item.book.page_turn, minecraft:block.amethyst_block.chime"), out);
            assertTrue(out.contains("holding: nothing"), out);   // the book is used up
            assertTrue(out.contains("Memorized (1/10): 1:flame_sling"), out);
        }
    }

    /**
     * A blank book teaches nothing, a book for an already learned spell is kept, and in creative a
     * book teaches and is kept.
     */
    @Test
    void blankKnownAndCreativeBooks() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // This book is printed as blank and refuses to teach.
            String out = game.run("give bks_spellcraft:night_comet_spell_book", "use");
            assertTrue(out.contains("    | Blank.\n"), out);
            assertTrue(out.contains("action bar: This book's pages are blank."), out);
            // The spell is learned first, so using its book afterwards finds it already known.
            game.run("/spellcraft learn glintstone_pebble", "give bks_spellcraft:glintstone_pebble_spell_book", "select 1");
            out = game.run("use", "select 1");
            assertTrue(out.contains("action bar: Glintstone Pebble is already inscribed in your memory."), out);
            // The refused book stays in the hand.
            assertTrue(out.contains("holding: Novice Spell Book: Glintstone Pebble"), out);
            game.run("/gamemode creative", "give bks_spellcraft:heal_spell_book", "select 2");
            out = game.run("use", "select 2");
            assertTrue(out.contains("action bar: Learned Heal - memorized."), out);
            assertTrue(out.contains("holding: Apprentice Spell Book: Heal"), out);   // kept in creative
            assertTrue(game.run("tap battle", "tap casting_mode").contains("LMB  Attack/Destroy"));   // a book takes no socket: the game's key name
        }
    }

    /**
     * A staff's sockets show memory slots 1 to 4, shift when memory changes, and are refreshed on
     * a staff taken in hand at the next tick.
     */
    @Test
    void staffSocketsMirrorTheFirstFourMemorySlots() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // A fresh staff shows four empty sockets and the half-mana rule.
            assertTrue(game.apply("give bks_spellcraft:crystal_staff").contains("given: Crystal Staff (bks_spellcraft:crystal_staff)\n"
                    + "    | Staff - any school\n    |  1 LMB: empty\n    |  2 RMB: empty\n    |  3 C+LMB: empty\n"
                    + "    |  4 C+RMB: empty\n    | Spells cast through it cost half the mana.\n"));
            // Five spells are learned, so crystal_burst is left in slot 5, outside the sockets.
            game.run("give bks_spellcraft:meteorite_staff", "/spellcraft learn rejection", "/spellcraft learn heal",
                    "/spellcraft learn flame_sling", "/spellcraft learn glintstone_pebble", "/spellcraft learn crystal_burst");
            String sockets = "    |  1 LMB: Rejection\n    |  2 RMB: Heal\n    |  3 C+LMB: Flame Sling\n    |  4 C+RMB: Glintstone Pebble\n";
            assertTrue(game.apply("select 0").contains(sockets));
            // Unslotting rejection moves every spell up one place, so crystal_burst enters socket
            // 4.
            String out = game.run("/spellcraft unslot rejection", "select 0");
            assertTrue(out.contains("    |  1 LMB: Heal\n    |  2 RMB: Flame Sling\n    |  3 C+LMB: Glintstone Pebble\n"
                    + "    |  4 C+RMB: Crystal Burst\n"), out);
            // another staff taken in hand is given the sockets on the next tick
            assertTrue(game.apply("select 1").contains("|  1 LMB: empty"));
            // After one tick the second staff shows the same shifted sockets.
            assertTrue(game.run("tick", "select 1").contains("    |  4 C+RMB: Crystal Burst\n"));
        }
    }

    @Test
    void spellBooksTurnUpInChestLoot() {
        try (Main.Game game = Main.open()) {
            assertTrue(game.startup().contains("loot tables given pools by mods: 17 of 26"));
            int books = 0, other = 0;
            // A hundred rolls of each table give counts that can be checked against rough rates.
            for (int i = 0; i < 100; i++) {
                String end = game.apply("loot end_city_treasure"), bonus = game.apply("loot spawn_bonus_chest");
                if (end.contains("Spell Book: ")) books++;
                if (!bonus.equals("loot: []\n")) other++;
            }
            // The expected number of books is about 18 in 100 chests, so the 1 to 49 range allows
            // for chance.
            assertTrue(books > 0 && books < 50, "books in 100 end city chests: " + books);   // 18% a chest
            // The bonus chest table never yields anything in these rolls.
            assertEquals(0, other);
        }
    }
}
