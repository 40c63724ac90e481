/*
 * Casts each bundled spell with "/spellcraft cast" at zombies spawned in front of the player. It
 * then polls the output until both the spell's effect line and a sound appear. armed builds a
 * started game with the staff, battle mode and the given spells learned. The other tests use it to
 * pin single rules: Heal mends only the caster, a fire spew keeps burning, and the rites need a
 * charge to reach. Everything is matched on log text, with entity numbers and health values read
 * from it.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** Every bundled spell, cast with a staff in battle mode at a zombie, does its effect; and the rules those effects rest on. */
class SpellEffectTest {
    /**
     * Twenty-nine spells; StartTest expects the same count and order from "/spellcraft list".
     */
    private static final List<String> SPELLS = List.of("rejection", "wrath_of_gold", "heal", "lorettas_greatbow",
            "flame_sling", "flame_fall_upon_them", "giantsflame_take_thee", "messmers_orb", "glintstone_pebble",
            "glintstone_shard", "great_glintstone_shard", "glintstone_arc", "carian_slicer", "carian_greatsword",
            "crystal_burst", "glintstone_comet", "glintstone_stars", "great_glintstone_comet", "star_shower",
            "shattering_crystals", "crystal_barrage", "crystal_torrent", "comet_azur", "catch_flame", "o_flame",
            "cannon_of_haima", "shard_spiral", "crystal_release", "stars_of_ruin");
    /** Blades, spews, the orb, the rites and the cluster overhead reach only a foe close by; the rest fly 4 blocks. */
    private static final Set<String> CLOSE = Set.of("rejection", "wrath_of_gold", "messmers_orb", "carian_slicer",
            "carian_greatsword", "catch_flame", "crystal_release");

    private static Main.Game armed(String... spells) {
        Main.Game game = Main.open();
        game.startup();
        game.run("give bks_spellcraft:crystal_staff", "tap battle");
        // Each learn is applied on its own, then one tick runs before the test acts.
        for (String spell : spells) game.apply("/spellcraft learn " + spell);
        game.apply("tick");
        return game;
    }

    @Test
    void everyBundledSpellDoesItsEffect() {
        for (String spell : SPELLS) {
            try (Main.Game game = armed(spell)) {
                // Heal needs something to mend: 10 damage takes the player from 20 to 10, so the
                // heal shows as 10.0 -> 19.0.
                if (spell.equals("heal")) game.apply("/damage @s 10");
                game.apply("spawn minecraft:zombie " + (CLOSE.contains(spell) ? 2 : 4));
                // the cluster rains its shards all around: a ring of foes stands under it
                for (int yaw = 45; spell.equals("crystal_release") && yaw < 360; yaw += 45) game.run("look " + yaw + " 0", "spawn minecraft:zombie 2");
                String effect = switch (spell) {
                    case "heal" -> "health: Dev 10.0 -> 19.0";
                    case "rejection" -> "moved: minecraft:zombie";
                    // Any hurt zombie counts; the trailing # leaves its number open.
                    default -> "health: minecraft:zombie #";
                };
                String sound = spell.equals("heal") ? "amethyst_block.chime" : "bks_spellcraft:reviewed.skill.";
                String out = game.apply("/spellcraft cast " + spell);
                // Polls five ticks at a time, at most twelve times (60 ticks), and stops once both
                // lines have appeared. The output is accumulated, so a line seen early still
                // counts.
                for (int t = 0; t < 60 && !(out.contains(effect) && out.contains(sound)); t += 5) out += game.apply("tick 5");
                assertTrue(out.contains(effect) && out.contains(sound), spell + ":\n" + out);
            }
        }
    }

    @Test
    void healMendsTheCasterNotFoes() {
        try (Main.Game game = armed("glintstone_pebble", "heal")) {
            String hurt = game.run("/damage @s 12", "spawn minecraft:zombie", "/spellcraft cast glintstone_pebble", "tick 40");
            // The zombie's hit shows the pebble reaches foes, so the missing zombie line after the
            // heal means the heal passed them by.
            assertTrue(hurt.contains("health: minecraft:zombie #3 20.0 -> "), hurt);
            String out = game.run("/spellcraft cast heal", "tick 40");
            // 12 damage leaves 8, and the heal adds 9, as in the first test.
            assertTrue(out.contains("health: Dev 8.0 -> 17.0"), out);
            assertFalse(out.contains("health: minecraft:zombie"), out);
        }
    }

    @Test
    void aFireSpewSetsTheFoeAlight() {
        try (Main.Game game = armed("catch_flame")) {
            String out = game.run("spawn minecraft:zombie 2", "/spellcraft cast catch_flame", "tick 20", "tick 20", "tick 20");
            // the spew's hit, then the burning: 1 a second once the hit's cooldown is over
            assertTrue(out.matches("(?s).*health: minecraft:zombie #3 20\\.0 -> ([\\d.]+)\\n.*health: minecraft:zombie #3 \\1 -> .*"), out);
        }
    }

    @Test
    void chargedRitesReachFartherAndSpareTheCaster() {
        try (Main.Game game = armed("rejection", "wrath_of_gold")) {
            game.apply("spawn minecraft:zombie");
            // Uncharged, both rites play their impact sound, but neither moves nor hurts the
            // zombie at its spawn distance.
            String light = game.run("/spellcraft cast rejection", "tick 40", "/spellcraft cast wrath_of_gold", "tick 40");
            assertTrue(light.contains("reviewed.skill.holy.impact"), light);
            assertFalse(light.contains("moved: minecraft:zombie") || light.contains("health:"), light);
            String pushed = game.run("/spellcraft cast rejection 2", "tick 40");
            // The charge argument 2 lets the push reach the zombie, which stands at z 4.0.
            assertTrue(pushed.contains("moved: minecraft:zombie #3 (0.0, 0.0, 4.0) -> "), pushed);
            String blast = game.run("spawn minecraft:zombie", "/spellcraft cast wrath_of_gold 2", "tick 40");
            // The new zombie's number varies, so any number matches; the caster must take no
            // damage.
            assertTrue(blast.matches("(?s).*health: minecraft:zombie #\\d+ 20\\.0 -> .*"), blast);
            assertFalse(blast.contains("health: Dev"), blast);
        }
    }
}
