/*
 * Checks what reaches the client while casting: flight particles, cast sounds and the caster's
 * lift. It also checks how often the animated staff sprite uploads its frames when shown, hidden
 * and with culling off. Each test opens its own game. One sets a system property before the open
 * and clears it in finally. npcOrbTakeoff opens the game with the example mod's classes added.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** Flight effects on the client; the spell-specific cast visuals and the takeoff sound; staff sprite uploads. */
class VisualTest {
    /**
     * Log prefix for the sprite's frame uploads; an " xN" count follows when it repeats within one
     * output.
     */
    private static final String UPLOADS = "texture uploads: bks_spellcraft:item/staff/azurs_glintstone_staff";

    /** A projectile spell's flight shows its particles (made from the registered providers); the five entity types have renderers. */
    @Test
    void flightParticlesAndRenderers() {
        try (Main.Game game = Main.open()) {
            assertTrue(game.startup().contains("entity renderers: 5"));
            // A spike spawned right after startup must render without logging an error.
            assertFalse(game.run("spawn bks_spellcraft:spike", "tick").contains("error"));   // drawn before any block was read
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn glintstone_pebble", "tick");
            String cast = game.run("tap attack", "tick 30");
            assertTrue(cast.contains("sounds: bks_spellcraft:reviewed.skill.glint.launch.small"), cast);
            assertTrue(cast.contains("client particles: FlightParticle x"), cast);
        }
    }

    /** The animated staff sprite uploads its frames while the game draws the staff (hand or hotbar), 20 ticks more once it's hidden (F1). */
    @Test
    void staffSpriteUploadsOnlyWhileDrawn() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.apply("give bks_spellcraft:azurs_glintstone_staff");
            // The given staff is drawn in the hand and hotbar, so frames upload within four ticks.
            assertTrue(game.apply("tick 4").contains(UPLOADS));
            game.apply("key 290");                                     // F1: no hand, no hotbar
            String hidden = game.apply("tick 30");
            assertTrue(hidden.contains(UPLOADS + " x10"), hidden);   // the grace: 20 ticks, a frame each 2
            // The grace is used up, so ten more hidden ticks upload nothing.
            assertFalse(game.apply("tick 10").contains(UPLOADS));
            game.apply("key 290");
            // F1 again brings the hand and hotbar back, and uploads resume.
            assertTrue(game.apply("tick 4").contains(UPLOADS));
        }
    }

    /** With culling switched off (bks_spellcraft.spellSpriteUploadCulling=false) the hidden sprite keeps uploading. */
    @Test
    void cullingSwitchedOffKeepsUploading() {
        // Set before the game opens and cleared in finally, even on failure, so later tests in the
        // same JVM run with culling on.
        System.setProperty("bks_spellcraft.spellSpriteUploadCulling", "false");
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:azurs_glintstone_staff", "key 290", "tick 30");
            // Hidden without culling, the staff keeps the full rate: ten ticks at a frame each 2
            // give x5.
            assertTrue(game.apply("tick 10").contains(UPLOADS + " x5"));
        } finally {
            System.clearProperty("bks_spellcraft.spellSpriteUploadCulling");
        }
    }

    /** Messmer's orb lifts the caster: the takeoff sound plays once as the feet leave the ground, the orb's flight voice while airborne. */
    @Test
    void orbTakeoffAndFlightVoice() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn messmers_orb", "tick");
            String cast = game.run("tap attack", "tick 10");
            assertFalse(cast.contains("takeoff"), cast);                          // the launch stage stays on the ground
            String lift = game.apply("tick 5");
            // Both sounds come within this five-tick span, as the feet leave the ground.
            assertTrue(lift.contains("sounds: bks_spellcraft:reviewed.art.takeoff, minecraft:item.elytra.flying"), lift);
            // In those five ticks the player rises 0.3 and moves 0.2 along z.
            assertTrue(lift.contains("moved: (0.00, 0.00, 0.00) -> (0.00, 0.30, 0.20)"), lift);
            String rest = game.run("tick 40");
            // Forty more ticks bring no second takeoff, and the orb's heavy fire impact is heard.
            assertFalse(rest.contains("takeoff"), rest);
            assertTrue(rest.contains("sounds: bks_spellcraft:reviewed.skill.fire.impact.heavy"), rest);
        }
    }

    /** An NPC's orb cast takes off with the same sound (the mob cast through the example npc_caller, another mod's command). */
    @Test
    void npcOrbTakeoff() {
        // Adds the example's compiled classes so its /npc command is available.
        try (Main.Game game = Main.open(List.of(Path.of("examples/npc_caller/target/classes")))) {
            game.startup();
            // The zombie stands 8 blocks out along z; /npc makes it cast the orb, and ten ticks
            // pass before the lift is read, as for the player.
            game.run("spawn minecraft:zombie 8", "tick", "/npc messmers_orb", "tick 10");
            String lift = game.apply("tick 5");
            assertTrue(lift.contains("sounds: bks_spellcraft:reviewed.art.takeoff"), lift);
            // The zombie rises 0.3 and moves 0.2 toward the origin, from z 8.0 to 7.8.
            assertTrue(lift.contains("moved: minecraft:zombie #3 (0.0, 0.0, 8.0) -> (0.0, 0.3, 7.8)"), lift);
        }
    }

    /** Loretta's greatbow is drawn with the crossbow's loading sound before the arrow flies. */
    @Test
    void greatbowDrawIsHeard() {
        try (Main.Game game = Main.open()) {
            game.startup();
            game.run("give bks_spellcraft:crystal_staff", "tap battle", "/spellcraft learn lorettas_greatbow", "tick", "tap attack");
            String draw = game.run("tick 10");
            assertTrue(draw.contains("sounds: minecraft:item.crossbow.loading_middle"), draw);
            // Ten ticks of drawing bring the crossbow sound but no launch, and five more bring the
            // launch.
            assertFalse(draw.contains("launch"), draw);
            assertTrue(game.apply("tick 5").contains("sounds: bks_spellcraft:reviewed.skill.glint.launch.medium"));
        }
    }
}
