/*
 * Checks the /spellcraft operator command through a live game: that listing, learning, forgetting,
 * slotting and unslotting change the memory report, that tab suggestions follow that state, and
 * that bad input gets the game's own error text. Memory holds up to ten memorized spells; learning
 * fills the next free slot, and once memory is full a spell is learned but not memorized. Slots 1
 * to 4 are shown by number and later slots as the V scroller. The cast and aftermath subcommands
 * are checked on their effects: a hit, the mana left untouched, and a spawned effect entity that
 * expires.
 */
package com.bk.spellcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launcher.Main;
import org.junit.jupiter.api.Test;

/** The operator command /spellcraft (list, mem, learn, forget, slot, unslot, cast, aftermath) and its argument rules. */
class CommandTest {
    /**
     * Matches only a zombie going down from full 20.0 health.
     */
    private static final Pattern HURT = Pattern.compile("health: minecraft:zombie #\\d+ 20\\.0 -> ([0-9.]+)");

    /**
     * Returns the whole printed memory report so tests can compare its exact lines.
     */
    private static String mem(Main.Game game) { return game.apply("/spellcraft mem"); }

    /** A zombie 4 blocks ahead, Epic Fight's battle mode, a staff in hand (casting mode) and a tick for its grip. */
    private static void readyToCast(Main.Game game) {
        game.run("spawn minecraft:zombie", "tap battle", "give bks_spellcraft:crystal_staff", "tick");
    }

    /**
     * Reads the health lost in the first zombie hit, failing with the output if there was none;
     * "20.0 -> 15.0" gives 5.0.
     */
    private static float damage(String out) {
        Matcher m = HURT.matcher(out);
        assertTrue(m.find(), out);
        return 20f - Float.parseFloat(m.group(1));
    }

    /** List names every registered spell; mem shows learned, memorized and mana. */
    @Test
    void listAndMem() {
        try (Main.Game game = Main.open()) {
            game.startup();
            String list = game.apply("/spellcraft list");
            // Only the ends of the list are pinned, so adding spells in the middle does not break
            // this check.
            assertTrue(list.startsWith("chat: Spells: rejection, wrath_of_gold, heal,") && list.strip().endsWith(", stars_of_ruin"), list);
            // A fresh game starts with nothing learned, no slots used and a full mana pool of its
            // own.
            assertEquals("chat: Learned: -\nMemorized (0/10): -\nMana: 100/100 (own pool)\n", mem(game));
            game.run("/spellcraft learn heal", "/spellcraft learn flame_sling");
            // Learning memorizes each spell in the order learned, into slots 1 and 2.
            assertTrue(mem(game).contains("Learned: heal, flame_sling\nMemorized (2/10): 1:heal, 2:flame_sling\n"));
        }
    }

    /** Learn, unslot, slot and forget change memory as mem shows; suggestions follow what is learned and slotted. */
    @Test
    void learnForgetSlotUnslot() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // The partial name completes to the single matching spell id.
            assertTrue(game.apply("suggest /spellcraft learn glintstone_p").contains("suggestions: [glintstone_pebble]"));
            // Suggestions match text anywhere in the id, not only at its start, and are sorted, so
            // "comet" finds three ids.
            assertTrue(game.apply("suggest /spellcraft learn comet").contains("suggestions: [comet_azur, glintstone_comet, great_glintstone_comet]"));
            // Forget suggests only learned spells, and none are learned yet.
            assertTrue(game.apply("suggest /spellcraft forget ").contains("suggestions: []"));
            assertTrue(game.apply("/spellcraft learn heal").contains("action bar: Learned Heal - memorized."));
            game.apply("/spellcraft learn flame_sling");
            // The list is sorted (flame_sling before heal), not in learn order.
            assertTrue(game.apply("suggest /spellcraft forget ").contains("suggestions: [flame_sling, heal]"));
            // Unslotting leaves heal learned, and flame_sling moves up to slot 1.
            game.apply("/spellcraft unslot heal");
            assertTrue(game.apply("suggest /spellcraft unslot ").contains("suggestions: [flame_sling]"));
            assertTrue(mem(game).contains("Learned: heal, flame_sling\nMemorized (1/10): 1:flame_sling\n"));
            // Slotting appends at the end, so heal now takes slot 2.
            game.apply("/spellcraft slot heal");
            assertTrue(mem(game).contains("Memorized (2/10): 1:flame_sling, 2:heal\n"));
            // Forgetting removes a spell from both the learned list and memory.
            game.apply("/spellcraft forget flame_sling");
            assertTrue(mem(game).contains("Learned: heal\nMemorized (1/10): 1:heal\n"));
        }
    }

    /** Past the 10 memory slots a spell is learned but not memorized; slots 5+ are the V scroller, the selected one bracketed. */
    @Test
    void learnWhenMemoryIsFull() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // These ten spells fill all ten memory slots.
            String[] ids = {"rejection", "wrath_of_gold", "heal", "lorettas_greatbow", "flame_sling", "flame_fall_upon_them",
                    "giantsflame_take_thee", "messmers_orb", "glintstone_pebble", "glintstone_shard"};
            for (String id : ids) game.apply("/spellcraft learn " + id);
            // The eleventh spell is learned, and the message says memory is full.
            assertTrue(game.apply("/spellcraft learn crystal_burst").contains("action bar: Learned Crystal Burst (memory is full)."));
            String mem = mem(game);
            // Slot 5 is the first V entry and is bracketed because it is selected.
            assertTrue(mem.contains("crystal_burst\nMemorized (10/10): 1:rejection, 2:wrath_of_gold, 3:heal, 4:lorettas_greatbow, "
                    + "V:[flame_sling], V:flame_fall_upon_them,"), mem);
            // ":crystal_burst" could only appear as a memory entry, so this shows the spell is
            // learned but not memorized.
            assertFalse(mem.contains(":crystal_burst"), mem);
            // Unslotting heal frees a place, and slotting crystal_burst appends it to the end of
            // the scroller.
            game.run("/spellcraft unslot heal", "/spellcraft slot crystal_burst");
            assertTrue(mem(game).contains("V:glintstone_shard, V:crystal_burst\n"));
        }
    }

    /** Unknown spells, missing or wrong arguments and unknown subcommands are refused with the game's messages. */
    @Test
    void argumentErrors() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // All five subcommands that take a spell share one unknown-spell message.
            for (String sub : new String[] {"learn", "forget", "slot", "unslot", "cast"})
                assertTrue(game.apply("/spellcraft " + sub + " nope").contains("chat: No spell 'nope'. Try /spellcraft list"), sub);
            // An extra stage argument does not skip the spell lookup.
            assertTrue(game.apply("/spellcraft cast nope 2").contains("chat: No spell 'nope'. Try /spellcraft list"));
            // A missing argument and an unknown subcommand produce different messages.
            assertTrue(game.apply("/spellcraft learn").contains("chat: Unknown or incomplete command"));
            assertTrue(game.apply("/spellcraft bogus").contains("chat: Incorrect argument for command: bogus"));
            // aftermath refuses an unknown id with the parser's message, not the spell message.
            assertTrue(game.apply("/spellcraft aftermath nope").contains("chat: Incorrect argument for command: nope"));
            // aftermath suggests its own ids, which are not spell ids.
            assertTrue(game.apply("suggest /spellcraft aftermath ").contains(
                    "suggestions: [destined_death, waterfowl, waterfowl_finisher, waterfowl_wisps]"));
        }
    }

    /** The cast does its effect (a hit on the zombie) with no mana paid and nothing learned. */
    @Test
    void castWithoutMana() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // Sets up a zombie, battle mode and a staff, but never learns the spell.
            readyToCast(game);
            String out = game.run("/spellcraft cast glintstone_pebble", "tick 30");
            assertTrue(out.contains("sounds: bks_spellcraft:reviewed.skill.glint.launch.small"), out);
            assertTrue(damage(out) > 0, out);
            // No mana line at all shows that the command cast takes no payment.
            assertFalse(out.contains("data: bks_spellcraft:mana"), out);
            // Casting by command does not teach the spell.
            assertTrue(mem(game).contains("Learned: -\n"));
        }
    }

    /** [stage] is 1-3. */
    @Test
    void castStage() {
        try (Main.Game game = Main.open()) {
            game.startup();
            // The stage argument is bounded to 1 to 3, and out-of-range values get the integer
            // parser's messages.
            assertTrue(game.apply("/spellcraft cast heal 0").contains("chat: Integer must not be less than 1, found 0"));
            assertTrue(game.apply("/spellcraft cast heal 4").contains("chat: Integer must not be more than 3, found 4"));
            assertTrue(game.apply("/spellcraft cast heal x").contains("chat: Invalid integer 'x'"));
        }
    }

    /** The aftermath effect entity appears a block above the player and leaves after its lifetime (18 ticks for waterfowl). */
    @Test
    void aftermathSpawnsAndExpires() {
        try (Main.Game game = Main.open()) {
            game.startup();
            String out = game.apply("/spellcraft aftermath waterfowl");
            // The effect entity is placed one block above the player, at (0.0, 1.0, 0.0).
            assertTrue(out.contains("spawned: bks_spellcraft:vfx #") && out.contains(" at (0.0, 1.0, 0.0)"), out);
            // It is still present after 17 ticks and is removed on the 18th.
            assertFalse(game.apply("tick 17").contains("removed:"));
            assertTrue(game.apply("tick").contains("removed: bks_spellcraft:vfx #"));
        }
    }
}
