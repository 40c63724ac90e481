/*
 * Drives a staff-wielding player through input commands and reads poses, movement, Epic Fight
 * skill results, sounds and particles from the output. walked turns a "moved:" line into the
 * distance covered along z, and the movement test compares such distances as ratios. Each game
 * comes from withStaff and is closed by try-with-resources.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** Facing and movement while casting, Epic Fight's skills held off during a cast; glow, charge sound and charge pace on the client. */
class MotionTest {
    /**
     * Captures the z coordinate before and after the move; the lazy .*? skips x and y.
     */
    private static final Pattern MOVED = Pattern.compile("moved: \\(.*?, (-?[0-9.]+)\\) -> \\(.*?, (-?[0-9.]+)\\)");

    /** How far the player walked (along z, facing 0) in the output. */
    private static double walked(String out) {
        Matcher m = MOVED.matcher(out);
        assertTrue(m.find(), out);
        // After minus before: a move from z 1.5 to z 3.5 gives 2.0, and only the first "moved:"
        // line counts.
        return Double.parseDouble(m.group(2)) - Double.parseDouble(m.group(1));
    }

    private static Main.Game withStaff(String spell) {
        Main.Game game = Main.open();
        game.startup();
        game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn " + spell, "tick");
        return game;
    }

    /** While casting, the body (as others see it) and the head turn to where the player looks. */
    @Test
    void castTurnsTheBodyToTheView() {
        try (Main.Game game = withStaff("glintstone_comet")) {
            game.run("look 90 0", "tick");
            assertTrue(game.apply("pose").contains("pose: body 0.0, head 90.0"));
            game.run("press attack", "tick 3");
            assertTrue(game.apply("pose").contains("pose: body 90.0, head 90.0"));
        }
    }

    /** A mobile cast slows the walk by 35% and stops a sprint (walk-only); afterwards the sprint and its speed come back. */
    @Test
    void mobileCastSlowsTheWalkAndStopsTheSprint() {
        try (Main.Game game = withStaff("glintstone_pebble")) {
            game.run("press forward", "tick 20");
            // Twenty ticks of pressing forward come first, and every sample spans ten ticks, so
            // the samples compare like for like.
            double walk = walked(game.apply("tick 10"));
            assertTrue(game.run("press sprint", "tick 10").contains("sprinting\n"));
            double sprint = walked(game.apply("tick 10"));
            assertTrue(game.apply("tap attack").contains("sprinting stopped"));
            // The first ten ticks after the cast are skipped; the next ten must walk 0.65 of the
            // plain walk, within 0.03.
            game.apply("tick 10");
            assertEquals(0.65, walked(game.apply("tick 10")) / walk, 0.03);
            // The sprint key is still pressed, so once the cast ends the sprint resumes and must
            // match the earlier sprint speed within 0.02.
            assertTrue(game.apply("tick 80").contains("sprinting\n"));
            assertEquals(sprint, walked(game.apply("tick 10")), 0.02);
        }
    }

    /** Guard is refused while a staff is held or a cast runs (the guard mixin and the skill gate), allowed otherwise. */
    @Test
    void guardIsRefusedDuringACast() {
        try (Main.Game game = withStaff("heal")) {
            assertTrue(game.apply("tap guard").contains("epicfight: guard cancelled (not executable)"));
            // Selecting hotbar slot 1 leaves the staff out of hand, so casting mode is switched on
            // and guard is allowed.
            game.run("select 1", "tap casting_mode", "tick");
            assertTrue(game.apply("tap guard").contains("epicfight: guard cast"));
            game.run("press attack", "tick 3");
            // Now a running cast alone refuses the guard, with no staff in hand.
            assertTrue(game.apply("tap guard").contains("epicfight: guard cancelled (not executable)"));
        }
    }

    /** The charge's glow, its sound and its pace reach the client: the client's clip is held back to the charge deadline. */
    @Test
    void chargeGlowSoundAndPaceReachTheClient() {
        try (Main.Game game = withStaff("glintstone_comet")) {
            assertTrue(game.apply("press attack").contains("sounds: bks_spellcraft:reviewed.charge.glintstone"));
            assertTrue(game.apply("tick 8").contains("client particles: FlightParticle"));
            game.apply("tick 4");
            String pose = game.apply("pose");
            Matcher m = Pattern.compile("fire_charge at ([0-9.]+) s").matcher(pose);
            assertTrue(m.find(), pose);
            // Twelve ticks into the charge, the client's clip must still be under 0.1 s.
            assertTrue(Float.parseFloat(m.group(1)) < 0.1f, m.group(1));   // unpaced it would be at its 0.25 s hold
        }
    }
}
