package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** J32-J35 and the add-on bridges: each add-on's branch, and the mod's own path without it. */
class AddonTest {
    /** A staff in battle mode (casting mode), Glintstone Pebble on its LMB socket, a zombie ahead. */
    private static final String[] PEBBLE_READY = {"spawn minecraft:zombie", "give bks_spellcraft:crystal_staff", "tap battle",
            "/spellcraft learn glintstone_pebble"};

    private static String pebbleCast(Main.Game game) {
        game.run(PEBBLE_READY);
        return game.run("tap attack", "tick 30");
    }

    /** J35: with Weapon Arts the weapon_art spell is registered and a cast of it reaches the art input; without, it's absent. */
    @Test
    void weaponArtSpellReachesTheArtInput() {
        try (Main.Game game = Main.open("arts")) {
            game.startup();
            assertTrue(game.apply("/spellcraft list").contains("weapon_art"));
            String art = game.run("give bks_spellcraft:crystal_staff", "/spellcraft learn weapon_art", "tap battle", "tap attack", "tick");
            assertTrue(art.contains("weapon art: ART_PRESS (art bks_weapon_arts:crystal_staff)"), art);
            assertTrue(art.contains("weapon art: ART_RELEASE"), art);
        }
        try (Main.Game game = Main.open()) {
            game.startup();
            assertFalse(game.apply("/spellcraft list").contains("weapon_art"));
        }
    }

    /** J32: the staff heavy skills are registered only with Armaments. */
    @Test
    void staffHeavySkillsOnlyWithArmaments() {
        try (Main.Game game = Main.open("armaments")) {
            assertTrue(game.startup().contains("bks_spellcraft:staff_heavy_assassin, bks_spellcraft:staff_heavy_duelist, "
                    + "bks_spellcraft:staff_heavy_queensguard, bks_spellcraft:staff_heavy_knight"));
        }
        try (Main.Game game = Main.open()) {
            assertFalse(game.startup().contains("staff_heavy"));
        }
    }

    /** J33: with Poise & Stance a spell hit takes poise with its stagger, and casting grants poise; without it, nothing. */
    @Test
    void spellHitsTakePoiseOnlyWithPoise() {
        try (Main.Game game = Main.open("poise")) {
            game.startup();
            game.run(PEBBLE_READY);
            assertTrue(game.apply("tap attack").contains("poise bonus: bks_spellcraft:casting +"));
            String hit = game.apply("tick 30");
            assertTrue(hit.contains("poise: minecraft:zombie #3 hit by Dev: poise 90.00, stance 4.00, reaction short"), hit);
        }
        try (Main.Game game = Main.open()) {
            game.startup();
            String hit = pebbleCast(game);
            assertTrue(hit.contains("health: minecraft:zombie #3 20.0 -> 10.6"), hit);
            assertFalse(hit.contains("poise"), hit);
        }
    }

    /** J34: an Iron cast is vetoed while a cast of this mod runs, goes through once it's over, and its hit reaches poise. */
    @Test
    void ironCastVetoedWhileASpellCraftCastRuns() {
        try (Main.Game game = Main.open("irons", "poise")) {
            game.startup();
            game.run(PEBBLE_READY);
            game.run("spellbook burning_dash", "bind spellbook_cast 66", "tap attack", "tick 2");
            String vetoed = game.apply("tap spellbook_cast");
            assertFalse(vetoed.contains("mana:") || vetoed.contains("health:"), vetoed);
            game.apply("tick 30");
            String cast = game.apply("tap spellbook_cast");
            assertTrue(cast.contains("health: minecraft:zombie #3 10.6 -> 6.6"), cast);
            assertTrue(cast.contains("poise: minecraft:zombie #3 hit by Dev"), cast);
        }
    }

    /** J34: in casting mode the shared cast key (V) is this mod's even with nothing to cast, so Iron's press is taken. */
    @Test
    void sharedCastKeyIsTakenInCastingMode() {
        try (Main.Game game = Main.open("irons")) {
            game.startup();
            game.run("spawn minecraft:zombie", "give bks_spellcraft:crystal_staff", "tap battle", "spellbook burning_dash");
            String own = game.apply("tap cast");
            assertTrue(own.contains("Nothing to cast on V"), own);
            assertFalse(own.contains("health:") || own.contains("mana:"), own);
            game.apply("select 1");
            assertTrue(game.apply("tap cast").contains("health: minecraft:zombie #3 20.0 -> 16.0"));
        }
    }

    /**
     * Issue 7 and J34: the three Iron mixins apply; in battle mode Iron's cast is timed by the Epic Fight clip (charge
     * sound, school particles, no cast bar), and the lightning lance is drawn at the hand.
     */
    @Test
    void ironCastTakenOverByEpicFightClips() {
        try (Main.Game game = Main.open("irons")) {
            String start = game.startup();
            assertTrue(start.contains("mixin: IronCastClockMixin applied to io.redspace.ironsspellbooks.capabilities.magic.MagicManager"), start);
            assertTrue(start.contains("mixin: IronCastBarMixin applied to io.redspace.ironsspellbooks.gui.overlays.CastBarOverlay"), start);
            String nativeCast = game.run("spawn minecraft:zombie", "spellbook fireball", "tap cast");
            assertTrue(nativeCast.contains("mixin: IronCastRequestMixin applied to io.redspace.ironsspellbooks.api.util.Utils"));
            assertTrue(nativeCast.contains("Iron cast bar: irons_spellbooks:fireball"), nativeCast);
            assertTrue(game.apply("tick 20").contains("health: minecraft:zombie #3 20.0 -> 12.0"));
            game.run("tick 20", "tap battle");
            String clip = game.run("tap cast", "tick 20");
            assertTrue(clip.contains("sounds: bks_spellcraft:reviewed.charge.fire"), clip);
            assertTrue(clip.contains("irons_spellbooks:fire x"), clip);
            assertTrue(clip.contains("health: minecraft:zombie #3 12.0 -> 4.0"), clip);
            assertFalse(clip.contains("Iron cast bar"), clip);
        }
        try (Main.Game game = Main.open("irons")) {
            game.startup();
            game.run("tap battle", "spellbook lightning_lance", "tap cast");
            assertTrue(game.apply("tick 5").contains("drawn: lightning lance x5"));
        }
    }
}
