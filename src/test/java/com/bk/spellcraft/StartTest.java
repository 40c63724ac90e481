package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** J1: the game loads the mod, its registries and setup events, and a player joins. */
class StartTest {
    @Test
    void gameLoadsTheMod() {
        try (Main.Game game = Main.open()) {
            String start = game.startup();
            assertTrue(start.contains("constructed bks_spellcraft (SpellCraftMod)"), start);
            assertTrue(start.contains("Dev joined the world"), start);
            assertTrue(game.apply("/spellcraft mem").contains("Mana: 100/100 (own pool)"));
        }
    }
}
