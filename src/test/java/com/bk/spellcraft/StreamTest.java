/*
 * Starts a comet_azur stream by holding attack, then checks the log after each pulse: a fresh
 * zombie is hurt and mana drops. After a release, a dodge or running dry, nothing more is hurt or
 * spent. manaSpent reads every mana data change in an output; stream builds the running stream
 * that the first two tests share.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** Channelled streams: pulses that hurt and cost mana, ended by the release, a dodge or empty mana. */
class StreamTest {
    /**
     * Old and new mana values from one data-change line.
     */
    private static final Pattern MANA = Pattern.compile("data: bks_spellcraft:mana ([0-9.]+)f -> ([0-9.]+)f");

    private static boolean manaSpent(String out) {
        Matcher m = MANA.matcher(out);
        while (m.find()) if (Float.parseFloat(m.group(2)) < Float.parseFloat(m.group(1))) return true;
        return false;
    }

    /** A comet_azur stream running, through a staff. */
    private static Main.Game stream() {
        Main.Game game = Main.open();
        game.startup();
        game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn comet_azur", "tick");
        // Holding attack for twenty ticks reaches the launch sound, so the stream is running when
        // the test takes over.
        assertTrue(game.run("press attack", "tick 20").contains("reviewed.skill.glint.launch"));
        return game;
    }

    /** Each pulse hurts whoever stands in the beam and costs mana; the release ends the stream. */
    @Test
    void pulsesHurtAndCostUntilReleased() {
        try (Main.Game game = stream()) {
            // A new zombie each round, so every pulse is checked against a foe still at 20.0
            // health.
            for (int i = 0; i < 2; i++) {
                String pulse = game.run("spawn minecraft:zombie", "tick 10");
                assertTrue(pulse.matches("(?s).*health: minecraft:zombie #\\d+ 20\\.0 -> .*") && manaSpent(pulse), pulse);
            }
            // Ten ticks after the release let the stream end before the next zombie is spawned.
            game.run("release attack", "tick 10");
            String after = game.run("spawn minecraft:zombie", "tick 20");
            assertFalse(after.contains("health:") || manaSpent(after), after);
        }
    }

    /** Epic Fight's dodge ends a running stream at once. */
    @Test
    void dodgeEndsTheStream() {
        try (Main.Game game = stream()) {
            assertTrue(game.apply("tap dodge").contains("epicfight: dodge cast"));
            String after = game.run("spawn minecraft:zombie", "tick 20");
            assertFalse(after.contains("health:") || manaSpent(after), after);
        }
    }

    /** When a pulse can't be paid the stream ends with "Mana exhausted.", though the key is still held. */
    @Test
    void emptyManaEndsTheStream() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // No staff here, so casting mode is switched on, and attack stays pressed through
            // every tick below.
            game.run("tap battle", "tap casting_mode", "/spellcraft learn comet_azur", "tick", "press attack");
            String stream = game.run("tick 20", "tick 20", "tick 20");
            assertTrue(stream.contains("action bar: Mana exhausted."), stream);
            String after = game.apply("tick 20");
            // With attack still pressed, the message does not repeat and no mana is spent.
            assertFalse(after.contains("Mana exhausted.") || manaSpent(after), after);
        }
    }
}
