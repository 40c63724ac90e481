/*
 * Drives a game through its key and button inputs and checks the action bar, HUD, sound, pose and
 * inventory lines each input prints. The game helper prepares a session in battle mode, with one
 * tick passed and an optional staff, and then runs setup lines. Spells learned in order fill
 * memory slots, and those slots decide what each input casts: slots 1 to 4 are the staff sockets
 * and quick keys, and slots 5 and up are the V scroller. Modifier keys are held with press and
 * release, so the order of press, tap and release decides which binding a click reaches.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Main;
import org.junit.jupiter.api.Test;

/** The player's keys and buttons - casting mode, V, quick casts, cycling, sockets, the key conflict, the phantom grip. */
class InputTest {
    /**
     * Four spells fill slots 1 to 4, so there is no fifth spell for V to cast.
     */
    private static final String FOUR = "/spellcraft learn glintstone_pebble\n/spellcraft learn flame_sling\n/spellcraft learn heal\n/spellcraft learn rejection";

    /** A game in battle mode (one tick passed in it), holding a staff when asked, with these lines run. */
    private static Main.Game game(boolean staff, String lines) {
        // The staff is given before battle mode, so its grip is set up during the tick that
        // follows.
        Main.Game game = Main.open();
        game.startup();
        if (staff) game.apply("give bks_spellcraft:crystal_staff");
        game.run("tap battle", "tick");
        // An empty string is skipped, so no empty command line is run; otherwise each
        // newline-separated line becomes one command.
        if (!lines.isEmpty()) game.run(lines.split("\n"));
        return game;
    }

    /** K needs battle mode; it toggles manual casting mode, which reaches the HUD; a staff keeps it on. */
    @Test
    void castingModeKey() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // Without battle mode the key only explains what is needed.
            assertTrue(game.apply("tap casting_mode").contains("action bar: Casting mode needs Epic Fight battle mode."));
            game.run("tap battle", "tick");
            String on = game.apply("tap casting_mode");
            assertTrue(on.contains("action bar: Casting mode on.") && on.contains("hud: [K] Casting: On"), on);
            String off = game.apply("tap casting_mode");
            assertTrue(off.contains("action bar: Casting mode off.") && off.contains("hud: [K] Casting: Off"), off);
            // With a staff in hand, the tick lets the staff take hold of casting mode.
            game.run("give bks_spellcraft:crystal_staff", "tick");
            String staff = game.apply("tap casting_mode");
            // While the staff is held the toggle still changes the manual setting, but the mode
            // stays on.
            assertTrue(staff.contains("action bar: A staff keeps casting mode on (manual toggle: On)."), staff);
            // Leaving battle mode turns casting off on the HUD, even with the staff held.
            String mining = game.run("tap battle", "tick");
            assertTrue(mining.contains("hud: [K] Casting: Off"), mining);
        }
    }

    /** V casts the selected (fifth) spell when released; mouse 4 does too; with no fifth spell V only explains. */
    @Test
    void castSelectedSpell() {
        try (Main.Game game = game(true, FOUR)) {
            // FOUR leaves slot 5 empty, so V has nothing to cast.
            assertTrue(game.apply("tap cast").contains("action bar: Nothing to cast on V - memorize a fifth spell (Y)."));
            // The fifth spell learned lands in slot 5 and becomes V's selection.
            game.run("/spellcraft learn glintstone_shard", "spawn minecraft:zombie");
            String held = game.run("press cast", "tick 10");
            // While V is held the spell only charges; the launch waits for the release.
            assertTrue(held.contains("sounds: bks_spellcraft:reviewed.charge.glintstone") && !held.contains("glint.launch"), held);
            String released = game.run("release cast", "tick 30");
            assertTrue(released.contains("bks_spellcraft:reviewed.skill.glint.launch") && released.contains("health: minecraft:zombie"), released);
            // The alternate button casts the same selected spell.
            String alt = game.run("tap cast_alt", "tick 30");
            assertTrue(alt.contains("bks_spellcraft:reviewed.skill.glint.launch"), alt);
        }
    }

    /** A quick key casts the spell bound to it in the menu; an unbound slot says how to bind one. */
    @Test
    void quickCastAfterBinding() {
        try (Main.Game game = game(true, FOUR)) {
            assertTrue(game.apply("tap quick_1").contains("action bar: Quick slot 1 is empty - bind a spell in the menu (Y)."));
            // The menu opens, and hovering picks the spell that the next key press binds.
            game.run("tap menu", "hover 400 66");
            // The key press over the hovered spell binds Flame Sling to quick slot 1, as the
            // message confirms.
            assertTrue(game.apply("key 49").contains("action bar: Flame Sling -> quick slot 1."));
            game.run("key 256", "spawn minecraft:zombie");
            // The quick key now casts the bound spell without opening the menu.
            String cast = game.run("tap quick_1", "tick 40");
            assertTrue(cast.contains("bks_spellcraft:reviewed.skill.fire.launch") && cast.contains("health: minecraft:zombie"), cast);
        }
    }

    /** C + wheel moves the V selection (and not the hotbar); it needs two scroller spells; the wheel alone scrolls the hotbar. */
    @Test
    void modifierWheelCyclesSelection() {
        try (Main.Game game = game(true, FOUR + "\n/spellcraft learn glintstone_shard")) {
            // With a single scroller spell the wheel does nothing: no HUD change, and the hotbar
            // does not move.
            String one = game.run("press socket_modifier", "scroll -1");
            assertFalse(one.contains("holding:") || one.contains("hud:"), one);
            // crystal_burst becomes the sixth spell and the second scroller entry, so cycling is
            // now possible.
            game.run("release socket_modifier", "/spellcraft learn crystal_burst", "press socket_modifier");
            String next = game.apply("scroll -1");
            // Scrolling moves the selection from entry 1 to 2/2 and leaves the hotbar alone.
            assertTrue(next.contains("V  Crystal Burst  2/2") && !next.contains("holding:"), next);
            // One more scroll wraps around to 1/2.
            assertTrue(game.apply("scroll -1").contains("V  Swift Glintstone Shard  1/2"));
            game.apply("release socket_modifier");
            // With the modifier released, the wheel scrolls the hotbar again.
            String hotbar = game.apply("scroll -1");
            assertTrue(hotbar.contains("holding: nothing") && !hotbar.contains("2/2"), hotbar);
        }
    }

    /** With a staff, LMB/RMB cast sockets 1/2 and C adds sockets 3/4; an empty socket leaves the click to Epic Fight. */
    @Test
    void socketCastingWithStaff() {
        // The learn order fixes the sockets: flame_sling 1, glintstone_pebble 2, heal 3, rejection
        // 4.
        try (Main.Game game = game(true, "/spellcraft learn flame_sling\n/spellcraft learn glintstone_pebble\n/spellcraft learn heal\n/spellcraft learn rejection")) {
            assertTrue(game.run("tap attack", "tick 40").contains("bks_spellcraft:reviewed.charge.fire"));
            assertTrue(game.run("tap use", "tick 40").contains("bks_spellcraft:reviewed.charge.glintstone"));
            // The modifier stays held for the next presses, so they reach sockets 3 and 4.
            game.apply("press socket_modifier");
            String third = game.run("tap attack", "tick 40");
            // No Epic Fight line appears, so the click was consumed by the socket cast.
            assertTrue(third.contains("bks_spellcraft:reviewed.charge.holy") && third.contains("chime") && !third.contains("epicfight:"), third);
            String fourth = game.run("tap use", "tick 40");
            assertTrue(fourth.contains("bks_spellcraft:reviewed.charge.holy") && fourth.contains("holy.impact"), fourth);
            // Emptying slots 3 and 4 while the modifier is still held leaves those sockets empty.
            game.run("/spellcraft unslot heal", "/spellcraft unslot rejection");
            String empty = game.apply("tap attack");
            // An empty socket passes the click on to Epic Fight's combo attack and starts no
            // charge.
            assertTrue(empty.contains("epicfight: combo_attacks") && !empty.contains("charge"), empty);
        }
    }

    /** K and Epic Fight's skill-edit key both sat on K: the skill key moves to Shift+K, which then no longer toggles casting. */
    @Test
    void defaultKeyConflictMovesSkillEdit() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // The first tick reports the default key conflict and moves the skill-edit key to
            // Shift+K.
            assertTrue(game.apply("tick").contains("chat: BK's SpellCraft: Epic Fight's skill edit key moved to Shift+K, so K toggles casting mode."));
            game.run("tap battle", "tick", "press shift");
            // With Shift held, the casting key is the skill-edit chord and does not toggle casting
            // mode.
            String chord = game.run("tap casting_mode", "release shift");
            assertFalse(chord.contains("Casting mode"), chord);
            // Once Shift is released, the same key toggles casting mode again.
            assertTrue(game.apply("tap casting_mode").contains("action bar: Casting mode on."));
        }
    }

    /** Casting mode puts the phantom grip in the empty off hand; it can't be swapped, tossed or dropped on death, and goes with the mode. */
    @Test
    void phantomGripStaysInTheOffHand() {
        try (Main.Game game = game(false, "")) {
            // Casting mode fills the empty off hand with the grip on the next tick.
            assertTrue(game.run("tap casting_mode", "tick").contains("off hand: bks_spellcraft:phantom_grip"));
            String swap = game.apply("swap");
            // The swap is cancelled and no off-hand change is printed.
            assertTrue(swap.contains("swap: cancelled") && !swap.contains("off hand:"), swap);
            // Even a grip given into the main hand cannot be dropped.
            game.apply("give bks_spellcraft:phantom_grip");
            assertTrue(game.apply("drop").contains("drop: cancelled"));
            // Turning casting mode off takes the grip away on the next tick.
            assertTrue(game.run("tap casting_mode", "tick").contains("off hand: nothing"));
            // Casting mode is back on and a staff is held, so death has a real item to drop next
            // to the grip.
            game.run("tap casting_mode", "tick", "give bks_spellcraft:crystal_staff");
            String death = game.apply("/kill");
            // Death drops the player's items, but the grip is not among them.
            assertTrue(death.contains("spawned: minecraft:item") && !death.contains("(bks_spellcraft:phantom_grip)"), death);
        }
    }
}
