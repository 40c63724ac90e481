/*
 * Works the memory screen with clicks, hovers and keys at screen coordinates and checks the screen
 * and HUD text logged after each step. The game helper leaves three spells in the sockets and Heal
 * learned but unslotted, so each click shows as a change in the socket line. A change appears in
 * the screen text only after a tick, so the tests tick before reading it.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** The spell memory screen (Y) and the HUD overlay. The screen is 480x270: slot rows at x 300-474, y 36 + 20n. */
class ScreenTest {
    private static Main.Game game() {
        Main.Game game = Main.open();
        game.startup();
        game.run("give bks_spellcraft:crystal_staff", "tap battle", "tick", "/spellcraft learn glintstone_pebble",
                "/spellcraft learn flame_sling", "/spellcraft learn heal", "/spellcraft learn rejection", "/spellcraft unslot heal");
        return game;
    }

    /** A learned spell's button slots it; a row's button or icon unslots it; right click moves it up, Shift down. */
    @Test
    void slotUnslotAndMove() {
        try (Main.Game game = game()) {
            // Sockets list the memory in order; the fourth is empty because Heal was unslotted.
            assertTrue(game.apply("tap menu").contains("screen: [Spell Memory] LMB  Glintstone Pebble | RMB  Flame Sling | C+LMB  Rejection | C+RMB  —"));
            game.apply("click 17 95");   // Heal, on the Holy row of the left page
            String slotted = game.apply("tick");
            assertTrue(slotted.contains("C+RMB  Heal") && slotted.contains("Memorized  4/10"), slotted);
            // Row 3 sits at y 96 (36 + 20 x 3); moving Heal up swaps it with Rejection in row 2.
            game.run("click 400 96 right", "tick");   // row 3 (Heal) one up
            // A right click with Shift held on row 0 swaps Glintstone Pebble with Flame Sling
            // below it.
            game.run("press shift", "click 400 36 right", "release shift");   // row 0 one down
            String moved = game.apply("tick");
            assertTrue(moved.contains("LMB  Flame Sling | RMB  Glintstone Pebble | C+LMB  Heal | C+RMB  Rejection"), moved);
            // x 400 hits a row's button and x 310 its icon: Heal in row 2 goes first. After the
            // tick, row 0 holds Flame Sling, which goes next.
            game.run("click 400 76", "tick", "click 310 36");   // row 2's button, then row 0's icon
            String unslotted = game.apply("tick");
            assertTrue(unslotted.contains("LMB  Glintstone Pebble | RMB  Rejection | C+LMB  — | C+RMB  —"), unslotted);
            String closed = game.apply("key 256");
            // Once the screen is closed the HUD returns, reporting the staff as the casting mode.
            assertTrue(closed.contains("screen: (closed)") && closed.contains("hud: [K] Casting: Staff | LMB  Glintstone Pebble"), closed);
        }
    }

    /** Keys 1-5 over a row bind its spell to that quick slot, shown as [Qn]; the same key again clears it; off the rows they do nothing. */
    @Test
    void quickBindOverARow() {
        try (Main.Game game = game()) {
            // y 76 is row 2, which holds Rejection.
            game.run("tap menu", "hover 400 76");
            assertTrue(game.apply("key 51").contains("action bar: Rejection -> quick slot 3."));
            assertTrue(game.apply("tick").contains("C+LMB  Rejection  [Q3]"));
            assertTrue(game.apply("key 51").contains("action bar: Quick slot 3 cleared."));
            // x 100 lies left of the rows at 300-474, so the key binds nothing.
            game.apply("hover 100 250");
            assertFalse(game.run("key 51", "tick").contains("quick slot"));
            game.apply("key 256");
            // After the screen closes, quick slot 3 is still empty, so the clear was kept.
            assertTrue(game.apply("tap quick_3").contains("Quick slot 3 is empty"));
        }
    }

    /** The HUD shows the casting mode, the V selection with its place, the four sockets and, below full, the mana bar. */
    @Test
    void hudOverlay() {
        try (Main.Game game = Main.open()) {
            assertTrue(game.startup().contains("hud: [K] Casting: Off"));
            // Four spells fill the sockets; the next two go to the scroller, shown as 1/2 on V.
            game.run("tap battle", "tick", "/spellcraft learn flame_sling", "/spellcraft learn heal", "/spellcraft learn rejection",
                    "/spellcraft learn glintstone_pebble", "/spellcraft learn glintstone_shard");
            String off = game.apply("/spellcraft learn crystal_burst");
            assertTrue(off.contains("hud: [K] Casting: Off | V  Swift Glintstone Shard  1/2\n"), off);
            String on = game.apply("tap casting_mode");
            assertTrue(on.contains("hud: [K] Casting: On | V  Swift Glintstone Shard  1/2 | LMB  Flame Sling | RMB  Heal | C+LMB  Rejection | C+RMB  Glintstone Pebble"), on);
            // The V cast spends mana, so the bar shows below full; after 200 more ticks the pool
            // is full and the bar is hidden.
            String spent = game.run("tap cast", "tick 40");
            assertTrue(spent.contains("hud fills: 60x3, "), spent);
            assertTrue(game.run("tick 200").contains("hud fills: (none)"), "the bar hides when mana is full");
            assertTrue(game.apply("tap menu").contains("hud: (empty)"));
        }
    }
}
