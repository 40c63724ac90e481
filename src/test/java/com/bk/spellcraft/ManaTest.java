/*
 * Drives a game through the launcher's Main.Game with command strings and asserts on the text each
 * call returns: mana data changes, HUD fills and the "/spellcraft mem" summary. The tests cover
 * three cases: the own pool with and without a staff, the creative exemption with the refusal when
 * short, and a shared pool charged in place of the own one when Weapon Arts or Iron's Spellbooks
 * is loaded. Each game is closed by try-with-resources, even when an assertion fails.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** The own mana pool (spending, regeneration, client sync, saving) and the shared pools of the add-ons. */
class ManaTest {
    @Test
    void ownPoolSpendsRegeneratesSyncsAndIsKept() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn glintstone_pebble");
            // the pebble costs 6, halved by the staff, then 0.1 a tick comes back
            String out = game.run("tap attack", "tick 30", "/spellcraft mem");
            assertTrue(out.contains("hud fills: 60x3, 58x3"), out);   // the client's mana bar shows the synced value
            assertTrue(out.contains("Mana: 98/100 (own pool)"), out);
            // Death and respawn keep the spent value; a reset would show 100 here.
            assertTrue(game.run("/kill", "respawn", "/spellcraft mem").contains("Mana: 98/100 (own pool)"));
            assertTrue(game.run("relog", "/spellcraft mem").contains("Mana: 98/100 (own pool)"));
            // Twenty more ticks of regeneration bring the pool to its cap, and the bar hides once
            // it is full.
            out = game.run("tick 20", "/spellcraft mem");
            assertTrue(out.contains("hud fills: (none)"), out);
            assertTrue(out.contains("Mana: 100/100 (own pool)"), out);
        }
    }

    @Test
    void fullCostWithoutStaffFreeInCreativeRefusedWhenShort() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("tap battle", "tap casting_mode", "/spellcraft learn glintstone_pebble");
            assertTrue(game.run("tap attack", "tick 30", "/spellcraft mem").contains("Mana: 95/100 (own pool)"));
            // Fifty ticks refill the pool first, so an unchanged 100 after the creative cast
            // proves the cast cost nothing.
            game.run("/gamemode creative", "tick 50");
            assertTrue(game.run("tap attack", "tick 30", "/spellcraft mem").contains("Mana: 100/100 (own pool)"));
            game.run("/gamemode survival", "/spellcraft unslot glintstone_pebble", "/spellcraft learn wrath_of_gold");
            // Wrath of Gold takes 40 (the Weapon Arts pool below falls 100 -> 60), so two casts
            // leave 20 plus what regenerated, shown as 24.
            String out = game.run("tap attack", "tick 30", "tap attack", "tick 30", "/spellcraft mem");
            assertTrue(out.contains("Mana: 24/100 (own pool)"), out);
            // A third cast needs 40 with about 24 left, so it is refused.
            assertTrue(game.apply("tap attack").contains("action bar: Not enough mana."));
        }
    }

    @Test
    void sharedPoolsArePaidInsteadOfTheOwnOne() {
        try (Main.Game game = Main.open("arts", "irons")) {
            game.startup();
            game.run("tap battle", "tap casting_mode", "/spellcraft learn wrath_of_gold");
            String out = game.run("tap attack", "tick 30", "/spellcraft mem");
            assertTrue(out.contains("mana: weapon arts 100.0 -> 60.0"), out);   // Weapon Arts comes first
            // Only one pool is charged: Iron's pool, the own mana data and the own bar stay
            // untouched.
            assertFalse(out.contains("mana: iron's") || out.contains("data: bks_spellcraft:mana") || out.contains("hud fills"), out);
            assertTrue(out.contains("Mana: 60/100 (shared pool)"), out);
            // The second cast takes the shared pool to about 20, so the third is refused.
            assertTrue(game.run("tap attack", "tick 30", "tap attack").contains("action bar: Not enough mana."));
        }
        try (Main.Game game = Main.open("irons")) {
            game.startup();
            game.run("tap battle", "tap casting_mode", "/spellcraft learn wrath_of_gold");
            String out = game.run("tap attack", "tick 30", "/spellcraft mem");
            assertTrue(out.contains("mana: iron's spellbooks 100.0 -> 61.0"), out);
            assertTrue(out.contains("Mana: 61/100 (shared pool)"), out);
        }
    }
}
