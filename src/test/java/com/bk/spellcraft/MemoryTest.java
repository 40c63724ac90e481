/*
 * Checks that spell memory and the client's copy of it outlive death, respawn, relog and a
 * dimension change. It also pins the slot layout: four sockets bound to mouse buttons, then a
 * scroller cast with V, ten slots in all. Each test drives a fresh game with command strings and
 * compares the "/spellcraft mem" summary and the screen text against fixed strings.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** Spell memory is saved, survives death and respawn, and reaches the client; the slot rules it rests on. */
class MemoryTest {
    /**
     * The summary for the two spells learned below; learning fills the sockets in order from the
     * first.
     */
    private static final String TWO = "Memorized (2/10): 1:glintstone_pebble, 2:flame_sling";
    /**
     * The memory screen's view of the same two spells, with the third socket still empty.
     */
    private static final String SHOWN = "screen: [Spell Memory] LMB  Glintstone Pebble | RMB  Flame Sling | C+LMB  —";

    @Test
    void memorySurvivesDeathAndRelogAndReachesTheClient() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("/spellcraft learn glintstone_pebble", "/spellcraft learn flame_sling", "/kill");
            // The menu is opened after respawn to read the screen, and key 256 closes it again.
            String out = game.run("respawn", "/spellcraft mem", "tap menu", "key 256");
            assertTrue(out.contains(TWO), out);
            assertTrue(out.contains(SHOWN), out);
            // leaving clears the client's copy; the saved memory comes back and is sent on login
            out = game.run("relog", "/spellcraft mem", "tap menu");
            assertTrue(out.contains(TWO), out);
            assertTrue(out.contains(SHOWN), out);
            game.run("key 256", "give bks_spellcraft:heal_spell_book", "relog");   // the inventory is saved too
            // After the relog the first hotbar slot still holds the book given before it.
            assertTrue(game.apply("select 0").contains("holding: Apprentice Spell Book: Heal"));
        }
    }

    @Test
    void dimensionChangeResendsTheOwnManaToTheClient() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // the pebble spends 3 (97.0); regen then sends only whole-number changes, so the bar stays at 98.0's fill
            String out = game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn glintstone_pebble",
                    "tap attack", "tick 30");
            assertTrue(out.contains("hud fills: 60x3, 58x3") && out.contains("-> 98.599976f"), out);
            out = game.apply("portal minecraft:the_nether");
            // The fill differs from the 58 one because the resend carries the exact 98.6 rather
            // than the last whole-number value that regeneration sent.
            assertTrue(out.contains("Dev went through a portal to minecraft:the_nether\nhud fills: 60x3, 59x3"), out);
        }
    }

    @Test
    void firstFourSlotsAreSocketsTheRestTheScrollerUpToCapacity() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("/spellcraft learn rejection", "/spellcraft learn heal", "/spellcraft learn flame_sling",
                    "/spellcraft learn glintstone_pebble", "tap battle", "tap casting_mode");
            // With four spells all sitting in sockets, V has nothing to cast and the message
            // points to the memory screen.
            assertTrue(game.apply("tap cast").contains("Nothing to cast on V - memorize a fifth spell (Y)."));
            // Seven more spells make eleven, one over the capacity of ten: six land in the
            // scroller, and the last is learned without being memorized.
            String out = game.run("/spellcraft learn glintstone_shard", "/spellcraft learn crystal_burst",
                    "/spellcraft learn glintstone_arc", "/spellcraft learn o_flame", "/spellcraft learn catch_flame",
                    "/spellcraft learn shard_spiral", "/spellcraft learn crystal_release", "/spellcraft mem");
            assertTrue(out.contains("hud: [K] Casting: On | V  Swift Glintstone Shard  1/6 | LMB  Rejection | RMB  Heal"
                    + " | C+LMB  Flame Sling | C+RMB  Glintstone Pebble"), out);
            assertTrue(out.contains("Learned Crystal Release (memory is full)."), out);
            assertTrue(out.contains("Memorized (10/10): 1:rejection, 2:heal, 3:flame_sling, 4:glintstone_pebble, "
                    + "V:[glintstone_shard], V:crystal_burst, V:glintstone_arc, V:o_flame, V:catch_flame, V:shard_spiral"), out);
            // the selection moves on the scroller and is saved with the memory
            game.run("press socket_modifier", "scroll -1", "release socket_modifier");
            out = game.run("relog", "/spellcraft mem");
            assertTrue(out.contains("hud: [K] Casting: Off | V  Crystal Burst  2/6"), out);
            assertTrue(out.contains("V:glintstone_shard, V:[crystal_burst], V:glintstone_arc"), out);
            // a freed slot moves the next spell into the sockets, and the full row takes one more
            out = game.run("/spellcraft unslot rejection", "/spellcraft slot crystal_release", "/spellcraft mem");
            assertTrue(out.contains("Memorized (10/10): 1:heal, 2:flame_sling, 3:glintstone_pebble, 4:glintstone_shard, "
                    + "V:crystal_burst, V:[glintstone_arc], V:o_flame, V:catch_flame, V:shard_spiral, V:crystal_release"), out);
        }
    }
}
