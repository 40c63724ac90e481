/*
 * Drives a scripted game through launcher.Main in JUnit tests, opening it with or without named
 * add-on keys and checking the text log each command returns. Each test opens a Game in
 * try-with-resources, calls startup() before its commands, then feeds commands through run() or
 * apply() and searches the output for expected lines; several tests repeat the scenario with no
 * add-on to check the mod's own path. PEBBLE_READY and pebbleCast() set up the shared staff, spell
 * and zombie target. Health values carry over between commands within one game, so reordering
 * steps changes the expected numbers.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** The add-on bridges: each add-on's branch, and the mod's own path without it. */
class AddonTest {
    /** A staff in battle mode (casting mode), Glintstone Pebble on its LMB socket, a zombie ahead. */
    private static final String[] PEBBLE_READY = {"spawn minecraft:zombie", "give bks_spellcraft:crystal_staff", "tap battle",
            "/spellcraft learn glintstone_pebble"};

    /**
     * Callers start the game first; the result is the log of the attack press and the 30 ticks
     * after it, where the hit on the zombie shows up.
     */
    private static String pebbleCast(Main.Game game) {
        game.run(PEBBLE_READY);
        return game.run("tap attack", "tick 30");
    }

    /** With Weapon Arts the weapon_art spell is registered and a cast of it reaches the art input; without, it's absent. */
    @Test
    void weaponArtSpellReachesTheArtInput() {
        // First with the arts add-on, where one cast must log both the press and the release of
        // the art input, then with no add-on, where the spell must be missing from the list.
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

    /** The staff heavy skills are registered only with Armaments. */
    @Test
    void staffHeavySkillsOnlyWithArmaments() {
        try (Main.Game game = Main.open("armaments")) {
            // The four skill ids are matched as one comma-separated run, so their order in the
            // startup log is part of the check.
            assertTrue(game.startup().contains("bks_spellcraft:staff_heavy_assassin, bks_spellcraft:staff_heavy_duelist, "
                    + "bks_spellcraft:staff_heavy_queensguard, bks_spellcraft:staff_heavy_knight"));
        }
        try (Main.Game game = Main.open()) {
            assertFalse(game.startup().contains("staff_heavy"));
        }
    }

    /** With Poise & Stance a spell hit takes poise with its stagger, and casting grants poise; without it, nothing. */
    @Test
    void spellHitsTakePoiseOnlyWithPoise() {
        try (Main.Game game = Main.open("poise")) {
            game.startup();
            game.run(PEBBLE_READY);
            // The poise bonus must show on the press itself, before the shot lands in the 30 ticks
            // that follow.
            assertTrue(game.apply("tap attack").contains("poise bonus: bks_spellcraft:casting +"));
            String hit = game.apply("tick 30");
            assertTrue(hit.contains("poise: minecraft:zombie #3 hit by Dev: poise 90.00, stance 4.00, reaction short"), hit);
        }
        try (Main.Game game = Main.open()) {
            game.startup();
            String hit = pebbleCast(game);
            // This plain path leaves the zombie at 10.6, the value the spellbook test below starts
            // from after its own pebble hit.
            assertTrue(hit.contains("health: minecraft:zombie #3 20.0 -> 10.6"), hit);
            assertFalse(hit.contains("poise"), hit);
        }
    }

    /** An Iron cast is vetoed while a cast of this mod runs, goes through once it's over, and its hit reaches poise. */
    @Test
    void ironCastVetoedWhileASpellCraftCastRuns() {
        try (Main.Game game = Main.open("irons", "poise")) {
            game.startup();
            game.run(PEBBLE_READY);
            // The pebble cast and two ticks run first, so the spellbook press below lands while
            // the mod's cast is still running.
            game.run("spellbook burning_dash", "bind spellbook_cast 66", "tap attack", "tick 2");
            String vetoed = game.apply("tap spellbook_cast");
            // A vetoed press must spend no mana and deal no damage.
            assertFalse(vetoed.contains("mana:") || vetoed.contains("health:"), vetoed);
            game.apply("tick 30");
            String cast = game.apply("tap spellbook_cast");
            // The spellbook cast takes 4.0 health on top of the pebble hit that landed during the
            // 30 ticks.
            assertTrue(cast.contains("health: minecraft:zombie #3 10.6 -> 6.6"), cast);
            assertTrue(cast.contains("poise: minecraft:zombie #3 hit by Dev"), cast);
        }
    }

    /** In casting mode the shared cast key (V) is this mod's even with nothing to cast, so Iron's press is taken. */
    @Test
    void sharedCastKeyIsTakenInCastingMode() {
        try (Main.Game game = Main.open("irons")) {
            game.startup();
            game.run("spawn minecraft:zombie", "give bks_spellcraft:crystal_staff", "tap battle", "spellbook burning_dash");
            // With nothing on the cast key the mod still takes the press, so the spellbook spell
            // must neither fire nor spend mana.
            String own = game.apply("tap cast");
            assertTrue(own.contains("Nothing to cast on V"), own);
            assertFalse(own.contains("health:") || own.contains("mana:"), own);
            // After select 1 the same tap must reach the zombie for 4.0 damage.
            game.apply("select 1");
            assertTrue(game.apply("tap cast").contains("health: minecraft:zombie #3 20.0 -> 16.0"));
        }
    }

    /**
     * The three Iron mixins apply; in battle mode Iron's cast is timed by the Epic Fight clip (charge
     * sound, school particles, no cast bar), and the lightning lance is drawn at the hand.
     */
    @Test
    void ironCastTakenOverByEpicFightClips() {
        try (Main.Game game = Main.open("irons")) {
            String start = game.startup();
            // The startup log lists each mixin as it is applied, so these checks pass only when
            // the target classes load.
            assertTrue(start.contains("mixin: IronCastClockMixin applied to io.redspace.ironsspellbooks.capabilities.magic.MagicManager"), start);
            assertTrue(start.contains("mixin: IronCastBarMixin applied to io.redspace.ironsspellbooks.gui.overlays.CastBarOverlay"), start);
            // Outside battle mode the spellbook cast keeps its native cast bar and hits 20 ticks
            // later for 8.0.
            String nativeCast = game.run("spawn minecraft:zombie", "spellbook fireball", "tap cast");
            assertTrue(nativeCast.contains("mixin: IronCastRequestMixin applied to io.redspace.ironsspellbooks.api.util.Utils"));
            assertTrue(nativeCast.contains("Iron cast bar: irons_spellbooks:fireball"), nativeCast);
            assertTrue(game.apply("tick 20").contains("health: minecraft:zombie #3 20.0 -> 12.0"));
            game.run("tick 20", "tap battle");
            // After battle mode is turned on, the same fireball must log the mod's charge sound
            // and fire particles, take the zombie from 12.0 to 4.0, and show no cast bar line.
            String clip = game.run("tap cast", "tick 20");
            assertTrue(clip.contains("sounds: bks_spellcraft:reviewed.charge.fire"), clip);
            assertTrue(clip.contains("irons_spellbooks:fire x"), clip);
            assertTrue(clip.contains("health: minecraft:zombie #3 12.0 -> 4.0"), clip);
            assertFalse(clip.contains("Iron cast bar"), clip);
        }
        try (Main.Game game = Main.open("irons")) {
            game.startup();
            game.run("tap battle", "spellbook lightning_lance", "tap cast");
            // A second game is opened so the lance is cast in battle mode from a fresh start.
            assertTrue(game.apply("tick 5").contains("drawn: lightning lance x5"));
        }
    }

    /**
     * The add-ons and the game call the mod's hooks and mixins where they would. Armaments asks the
     * conjured-blade hooks (an attack and a sneak attack with the staff, a hit, the off hand drawn) and its attack-jump
     * gate, which the mod shuts during an Iron cast; drawn in third person, the player's held items hide while the
     * greatbow is drawn, and Iron's charge layer is skipped for the lance held at the hand; Iron's lance flies with its
     * trail from its second tick; Iron's own cast animation plays only outside battle mode.
     */
    @Test
    void addOnsAndGameCallTheModsHooksAndMixins() {
        try (Main.Game game = Main.open("armaments", "irons")) {
            String start = game.startup();
            for (String applied : new String[] {"GreatbowVanillaHeldItemMixin applied to net.minecraft.client.renderer.entity.layers.ItemInHandLayer",
                    "IronLanceLayerMixin applied to io.redspace.ironsspellbooks.render.ChargeSpellLayer",
                    "IronLanceLaunchTrailMixin applied to io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceProjectile",
                    "IronClientCastMixin applied to io.redspace.ironsspellbooks.player.ClientSpellCastHelper"})
                assertTrue(start.contains("mixin: " + applied), start);
            // One script covers an attack, a jump, a sneak attack, the off-hand blade and a pose,
            // with battle mode toggled off at the end; every armaments line is then sought in the
            // combined output.
            String staff = game.run("spawn minecraft:zombie 2", "give bks_spellcraft:crystal_staff", "tap battle", "tap attack", "tap jump",
                    "tick 20", "press shift", "tap attack", "release shift", "offhand bks_spellcraft:conjured_blade", "tick", "pose",
                    "tap battle", "tap attack");
            assertTrue(staff.contains("mixin: IronArmamentsJumpMixin applied to com.er.combat.AttackJumpGate"), staff);
            assertTrue(staff.contains("drawn: held item bks_spellcraft:conjured_blade (left arm)"), staff);
            for (String asked : new String[] {"attack with bks_spellcraft:crystal_staff: host none, growth none, reach none, wake none",
                    "jump during epicfight:biped/combat/spear_onehand_auto: refused", "sneak attack with bks_spellcraft:crystal_staff: host none",
                    "off hand drawn for Dev: stack none, bks_spellcraft:conjured_blade wake glintstone", "hit by Dev: priced false"})
                assertTrue(staff.contains("armaments: " + asked), staff);
            game.run("tick 20", "tap battle", "/spellcraft learn lorettas_greatbow", "tick", "tap attack", "tick 10");
            // The pose ten ticks after the greatbow attack must hide the staff held in the right
            // arm.
            assertTrue(game.apply("pose").contains("skipped: held item bks_spellcraft:crystal_staff (right arm)"));
            String lance = game.run("tick 40", "select 1", "spellbook lightning_lance", "tap cast", "tick 2", "tap jump", "pose", "tick 40");
            // The jump two ticks after the lance cast must be refused while the lance launch clip
            // plays.
            assertTrue(lance.contains("armaments: jump during bks_spellcraft:biped/spellcast/source_runtime/lightning_spear/right/launch: refused"), lance);
            assertTrue(lance.contains("skipped: Iron's charge layer (irons_spellbooks:lightning_lance)"), lance);
            assertTrue(lance.contains("particles: irons_spellbooks:electricity x19"), lance);   // its 20 ticks, less the launch tick
            assertFalse(lance.contains("iron animation"), lance);
            // Battle mode is toggled off here, so the spellbook's own animation and charge layer
            // must come back for the fireball.
            String fireball = game.run("tap battle", "spellbook fireball", "tap cast", "pose");
            assertTrue(fireball.contains("iron animation: irons_spellbooks:charge_cast (irons_spellbooks:fireball)"), fireball);
            assertTrue(fireball.contains("drawn: Iron's charge layer (irons_spellbooks:fireball)"), fireball);
        }
    }

    /**
     * EFIS gets no animation for an Iron cast whose motion the mod owns (battle mode), and PlayerAnimator's
     * render hook is skipped while the mod's clip plays; outside both, EFIS's clip plays and the hook runs.
     */
    @Test
    void efisAndPlayerAnimatorGiveWayToTheModsClips() {
        try (Main.Game game = Main.open("irons", "efis", "playeranimator")) {
            game.startup();
            // The first cast runs outside battle mode, where the efis clip plays and the render
            // hook runs.
            String own = game.run("pose", "spellbook fireball", "tap cast", "pose");
            assertTrue(own.contains("playeranimator: render hook ran for Dev"), own);
            assertTrue(own.contains("efis: cast start of irons_spellbooks:fireball by Dev: efiscompat:biped/spell_cast"), own);
            assertTrue(own.contains("pose: body 0.0, head 0.0; efiscompat:biped/spell_cast"), own);
            // After 40 ticks battle mode is turned on, and the same cast must get no efis
            // animation, play the mod's flame sling launch clip and skip the render hook.
            String battle = game.run("tick 40", "tap battle", "tap cast", "tick 2", "pose");
            assertTrue(battle.contains("efis: cast start of irons_spellbooks:fireball by Dev: none"), battle);
            assertTrue(battle.contains("source_runtime/flame_sling/right/launch"), battle);
            assertTrue(battle.contains("playeranimator: render hook skipped for Dev"), battle);
        }
    }
}
