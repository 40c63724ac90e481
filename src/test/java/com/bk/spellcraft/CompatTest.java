/*
 * Runs the game with a separately compiled example mod, npc_caller, on the classpath, and checks
 * what another mod sees from this mod's integration points. One test reads the startup output for
 * the JEI plugin's spell book subtypes and extra stacks. The others use the example's /npc command
 * to begin, inspect and cancel casts made by a mob. They check that a begun cast makes the mob
 * busy, that mana is paid only at the cast's release, and that refused or cancelled casts neither
 * hit nor pay.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** JEI's spell book subtypes and stacks, and the NPC casting calls, made by another mod: the example npc_caller. */
class CompatTest {
    /**
     * The compiled example classes are added to the classpath with any addons, and the startup
     * output must show the example was constructed; the caller closes the returned game.
     */
    private static Main.Game withCaller(String... addons) {
        Main.Game game = Main.open(List.of(Path.of("examples/npc_caller/target/classes")), addons);
        assertTrue(game.startup().contains("constructed npc_caller"));
        return game;
    }

    /** JEI tells spell books apart by their spell and lists one book per spell, the weapon art's excepted. */
    @Test
    void jeiGetsBookSubtypesAndOneBookPerSpell() {
        // The "jei" and "arts" addons are enabled, so the JEI plugin and the weapon art spell are
        // both present.
        try (Main.Game game = Main.open("jei", "arts")) {
            String start = game.startup();
            assertTrue(start.contains("jei plugin bks_spellcraft:spell_books: subtype interpreters for [bks_spellcraft:spell_book]; "
                    + "extra stacks: Apprentice Spell Book: Rejection, Expert Spell Book: Wrath of Gold, Apprentice Spell Book: Heal, "), start);
            assertTrue(start.contains(", Master Spell Book: Stars of Ruin\n"), start);
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one
            // equals the number of " Spell Book: " occurrences, which must be 29.
            assertEquals(29, start.split(" Spell Book: ", -1).length - 1);
            assertTrue(game.apply("/spellcraft list").contains("weapon_art"));
            // weapon_art is registered as a spell, yet no book for it is listed.
            assertFalse(start.contains("Weapon Art"), start);
        }
    }

    /** Another mod's mob casts at the player: forecast and cost first, the cast paid at its release, the hit lands. */
    @Test
    void mobCastsForAnotherMod() {
        try (Main.Game game = withCaller()) {
            game.apply("spawn minecraft:zombie");
            String begin = game.apply("/npc flame_sling");
            // The query reports support, an 8.0 cost and the forecast before any cast begins.
            assertTrue(begin.contains("chat: flame_sling: supported true, cost 8.0, forecast [1.1, 20.0, 0.0, 8.0, 1.0, 1.15"), begin);
            // Beginning the cast makes the mob busy while mana stays at 100.0, and the charge
            // sound plays.
            assertTrue(begin.contains(", begin true\nchat: busy true, mana 100.0\nsounds: bks_spellcraft:reviewed.charge.fire"), begin);
            String cast = game.apply("tick 40");
            assertTrue(cast.contains("sounds: bks_spellcraft:reviewed.skill.fire.launch.small"), cast);
            // The mob's hit lands on the player within the 40 ticks.
            assertTrue(cast.contains("health: Dev 20.0 -> 11.3"), cast);
            // The mana is 92.0, which is 100.0 minus the 8.0 cost, paid at the release.
            assertTrue(game.apply("/npc cancel").contains("busy false, mana 92.0"));
        }
    }

    /** A busy mob can't begin again; a cast cancelled before its release neither hits nor pays; a staff spell needs a staff; an unknown id is refused. */
    @Test
    void npcCastRules() {
        try (Main.Game game = withCaller()) {
            game.run("spawn minecraft:zombie", "/npc flame_sling");
            // A second begin is refused while the first cast is in progress.
            assertTrue(game.apply("/npc flame_sling").contains("begin false\nchat: busy true"));
            game.apply("tick 5");
            // Cancelling 5 ticks in, before the release, leaves mana at 100.0.
            assertTrue(game.apply("/npc cancel").contains("chat: busy false, mana 100.0"));
            String after = game.apply("tick 40");
            // The cancelled cast never reaches the player.
            assertFalse(after.contains("health: Dev"), after);
            // glintstone_pebble is supported and priced, but begin is refused, matching the rule
            // that a staff spell needs a staff.
            assertTrue(game.apply("/npc glintstone_pebble").contains("supported true, cost 6.0, forecast [0.85, 20.0, 0.0, 6.0, 0.75, 0.9], begin false"));
            // An unknown id is reported as unsupported, with an infinite cost and no forecast.
            assertTrue(game.apply("/npc nothing").contains("nothing: supported false, cost Infinity, forecast null, begin false\nchat: busy false"));
        }
    }
}
