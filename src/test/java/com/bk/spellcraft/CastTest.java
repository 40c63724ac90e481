package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** The cast pipeline - its gates and their messages, the input buffer, charging, release and mana, the failed cast. */
class CastTest {
    private static final Pattern MANA = Pattern.compile("data: bks_spellcraft:mana ([0-9.]+)f -> ([0-9.]+)f");
    private static final Pattern HURT = Pattern.compile("health: minecraft:zombie #\\d+ 20\\.0 -> ([0-9.]+)");

    /** Whether some mana line of the output went down. */
    private static boolean manaSpent(String out) {
        Matcher m = MANA.matcher(out);
        while (m.find()) if (Float.parseFloat(m.group(2)) < Float.parseFloat(m.group(1))) return true;
        return false;
    }

    private static float damage(String out) {
        Matcher m = HURT.matcher(out);
        assertTrue(m.find(), out);
        return 20f - Float.parseFloat(m.group(1));
    }

    /** prepare's gates, in order, each with its message; on the ground in casting mode the cast goes ahead. */
    @Test
    void gatesSayWhyACastCannotStart() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.apply("/spellcraft learn heal");
            assertTrue(game.apply("/spellcraft cast heal").contains("action bar: Switch to Epic Fight stance (R) - spells are cast with the body."));
            game.apply("tap battle");
            assertTrue(game.apply("/spellcraft cast heal").contains("action bar: Casting mode is off - press the casting mode key or hold a staff."));
            game.run("tap casting_mode", "tick", "tap jump");
            assertTrue(game.apply("/spellcraft cast heal").contains("action bar: Cannot cast this in the air."));
            game.apply("tick 20");
            String cast = game.run("/spellcraft cast heal", "tick 30");
            assertFalse(cast.contains("action bar:"), cast);
            assertTrue(cast.contains("sounds: bks_spellcraft:reviewed.charge.holy"), cast);
        }
    }

    /** A cast the mana can't pay fails with "Not enough mana." and its clip keeps Epic Fight's attack off for 1.35 s. */
    @Test
    void castWithoutManaFailsAndLocksAttacks() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("tap battle", "tap casting_mode", "/spellcraft learn stars_of_ruin", "tick");
            assertTrue(manaSpent(game.run("tap attack", "tick 40")));          // 56 of 100
            String failed = game.apply("tap attack");
            assertTrue(failed.contains("action bar: Not enough mana."), failed);
            assertFalse(failed.contains("charge"), failed);
            game.apply("tap casting_mode");                                       // attacks go to Epic Fight again
            assertTrue(game.apply("tap attack").contains("epicfight: combo_attacks cancelled"));
            game.apply("tick 30");
            assertTrue(game.apply("tap attack").contains("epicfight: combo_attacks cast"));
        }
    }

    /** A press made while the last cast still locks the chain is held and cast once the lock ends. */
    @Test
    void pressDuringTheChainLockIsReplayed() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn glintstone_pebble", "tick");
            assertTrue(game.run("tap attack", "tick 15").contains("spawned: bks_spellcraft:surge"));
            String press = game.apply("tap attack");
            assertFalse(press.contains("reviewed.charge"), press);                // held, not cast
            String later = game.apply("tick 12");
            assertTrue(later.contains("sounds: bks_spellcraft:reviewed.charge.glintstone"), later);
            assertTrue(game.apply("tick 20").contains("spawned: bks_spellcraft:surge"));
        }
    }

    /** A throw and a spew with no stage plan cast through their group's clips: the throw charges in its charge pose. */
    @Test
    void throwAndSpewPlayTheirGroupClips() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn flame_fall_upon_them",
                    "/spellcraft learn catch_flame", "tick", "press attack", "tick 5");
            String charge = game.apply("pose");
            assertTrue(charge.contains("; bks_spellcraft:biped/throw/biped_charge_throw_right at "), charge);
            String thrown = game.run("release attack", "tick 8", "pose");
            assertTrue(thrown.contains("; bks_spellcraft:biped/throw/biped_throw_right at "), thrown);
            String spew = game.run("tick 60", "/spellcraft cast catch_flame", "tick 4", "pose");
            assertTrue(spew.contains("; bks_spellcraft:biped/spew/biped_spew_right at "), spew);
        }
    }

    /** A held charge fires the charged stage (30% more damage than a tap); mana goes only when the spell fires. */
    @Test
    void heldChargeHitsHarderThanATapAndPaysWhenItFires() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn shard_spiral", "spawn minecraft:zombie", "tick");
            String charging = game.run("press attack", "tick 25");
            assertFalse(charging.contains("bks_spellcraft:mana"), charging);     // not paid at the press nor while charging
            String fired = game.run("release attack", "tick 20");
            assertTrue(fired.contains("reviewed.skill.glint.launch") && manaSpent(fired), fired);
            float charged = damage(fired);
            game.run("look 180 0", "spawn minecraft:zombie", "tick");
            float tapped = damage(game.run("tap attack", "tick 40"));
            assertEquals(1.3f, charged / tapped, 0.05f, charged + " vs " + tapped);
        }
    }

    /** The orb's jump block ends with its charge: put the staff away mid-charge and the next jump is an ordinary one. */
    @Test
    void chargeJumpBlockEndsWithTheCharge() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn messmers_orb", "tick", "press attack", "tick 10");
            String jump = game.run("select 1", "tick", "tap jump");
            assertTrue(jump.contains("moved: (0.00, 0.00, 0.00) -> (0.00, 0.42, 0.00)"), jump);
        }
    }

    /** A Carian Blade press in the released swing's combo window plays the follow-up stage; a press after it, a new cast. */
    @Test
    void carianBladeChainsOnlyInItsComboWindow() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn carian_greatsword", "tap attack", "tick 30");
            String late = game.run("tap attack", "tick 3", "pose");                 // past the window (0.6-1.2 s)
            assertTrue(late.contains("/carian_greatsword/right/fire at 0.0"), late);
            String chained = game.run("tick 11", "tap attack", "tick 3", "pose");   // 0.7 s into the swing
            assertTrue(chained.contains("/carian_greatsword/right/fire2 at 0.0"), chained);
        }
    }
}
