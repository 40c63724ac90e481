/*
 * Builds the `/spellcraft` operator tree for listing spells, showing a player's memory and mana,
 * and learning, forgetting, slotting, unslotting or casting a spell by id. The learn, forget,
 * slot, unslot and cast branches share one `spell` word argument from spellArg. Each branch pairs
 * that argument with its own suggestion source (all ids, learned ids or slotted ids) and a
 * player/spell action. An unknown id gets the same failure message and result 0 in every branch.
 * Each other branch returns the action's boolean as 1 or 0, so Brigadier's success count reflects
 * whether the action took effect.
 */
package com.bk.spellcraft.command;

import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.memory.SlotRules;
import com.bk.spellcraft.memory.SpellMemory;
import com.bk.spellcraft.memory.SpellMemoryCapability;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellCasting;
import com.bk.spellcraft.spell.SpellControl;
import com.bk.spellcraft.spell.Spells;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator command (permission level 2). Everything routes through {@link SpellControl} and
 * {@link SpellCasting}.
 *
 *   /spellcraft list | mem
 *   /spellcraft learn|forget|slot|unslot <spell>
 *   /spellcraft cast <spell> [stage 1-3]
 */
public final class SpellCommand {

    private SpellCommand() {}

    /**
     * Supplies tab-completion candidates for the current command context, so learned and slotted
     * ids are read from the sender at suggestion time.
     */
    @FunctionalInterface private interface Suggestions {
        Iterable<String> of(CommandContext<CommandSourceStack> ctx);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("spellcraft")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("list")
                    .executes(ctx -> {
                        // The `false` flag keeps the reply from being broadcast to other
                        // operators.
                        ctx.getSource().sendSuccess(() -> Component.literal(Spells.ids().isEmpty()
                                ? "No spells registered."
                                : "Spells: " + String.join(", ", Spells.ids())), false);
                        // The result is the number of registered spells, so an empty registry
                        // returns 0.
                        return Spells.ids().size();
                    }))
                .then(Commands.literal("mem")
                    .executes(SpellCommand::memory))
                .then(Commands.literal("learn")
                    .then(spellArg(SpellCommand::allIds, (p, s) -> SpellControl.learn(p, s))))
                .then(Commands.literal("forget")
                    .then(spellArg(SpellCommand::learnedIds, (p, s) -> SpellControl.forget(p, s))))
                .then(Commands.literal("slot")
                    .then(spellArg(SpellCommand::learnedIds, (p, s) -> SpellControl.slot(p, s))))
                .then(Commands.literal("unslot")
                    .then(spellArg(SpellCommand::slottedIds, (p, s) -> SpellControl.unslot(p, s))))
                // `/spellcraft cast <spell>` casts the spell at stage 1; an optional `<stage>` 1-3
                // casts that stage instead.
                .then(Commands.literal("cast")
                    .then(spellArg(SpellCommand::allIds, (p, s) -> SpellCasting.cast(p, s, 1))
                        .then(Commands.argument("stage", IntegerArgumentType.integer(1, 3))
                            .executes(ctx -> {
                                // The stage branch repeats the spell lookup because it replaces
                                // the stage-1 executor defined by spellArg. Brigadier rejects a
                                // stage outside 1 to 3 before this runs.
                                var player = ctx.getSource().getPlayerOrException();
                                String id = StringArgumentType.getString(ctx, "spell");
                                var spell = Spells.byId(id);
                                if (spell == null) {
                                    ctx.getSource().sendFailure(Component.literal("No spell '" + id + "'. Try /spellcraft list"));
                                    return 0;
                                }
                                return SpellCasting.cast(player, spell, IntegerArgumentType.getInteger(ctx, "stage")) ? 1 : 0;
                            }))))
        );
    }

    /**
     * The `spell` argument is a single unquoted word. Suggestions are recomputed on each request
     * from the given source. The executor maps the action's result to 1 or 0.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> spellArg(
            Suggestions suggestions, BiPredicate<ServerPlayer, Spell> action) {
        return Commands.argument("spell", StringArgumentType.word())
            .suggests((ctx, b) -> SharedSuggestionProvider.suggest(suggestions.of(ctx), b))
            .executes(ctx -> {
                var player = ctx.getSource().getPlayerOrException();
                String id = StringArgumentType.getString(ctx, "spell");
                var spell = Spells.byId(id);
                if (spell == null) {
                    ctx.getSource().sendFailure(Component.literal("No spell '" + id + "'. Try /spellcraft list"));
                    return 0;
                }
                return action.test(player, spell) ? 1 : 0;
            });
    }

    /**
     * Builds a three-line report: learned ids, active memorized ids against the slot capacity, and
     * current and maximum mana. The scroll list from SlotRules decides which active entry is shown
     * as selected.
     */
    private static int memory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SpellMemory mem = SpellMemoryCapability.of(player);
        List<String> active = SlotRules.active(player, mem);
        List<String> scroll = SlotRules.scroll(active);
        StringBuilder sb = new StringBuilder();
        sb.append("Learned: ").append(mem.learned().isEmpty() ? "-" : String.join(", ", mem.learned()));
        sb.append("\nMemorized (").append(active.size()).append("/").append(SlotRules.capacity(player)).append("): ");
        if (active.isEmpty()) {
            sb.append("-");
        } else {
            for (int i = 0; i < active.size(); i++) {
                if (i > 0) sb.append(", ");
                String id = active.get(i);
                int sIdx = scroll.indexOf(id);
                // The first four active entries are numbered by position and the rest are tagged
                // `V:`. For example, active [a,b,c,d,e] prints `1:a, 2:b, 3:c, 4:d, V:e`.
                sb.append(i < 4 ? (i + 1) + ":" : "V:");
                // The stored selection may be any int, and floorMod wraps it into the scroll
                // range. For example, selected -1 with three scroll entries marks index 2. Only
                // ids that appear in the scroll list can be bracketed.
                if (sIdx >= 0 && !scroll.isEmpty() && sIdx == Math.floorMod(mem.selected(), scroll.size())) {
                    sb.append("[").append(id).append("]");   // bracket = currently selected (scroll cursor)
                } else {
                    sb.append(id);
                }
            }
        }
        // The casts to int truncate, so 12.9 mana prints as 12.
        sb.append("\nMana: ").append((int) SpellMana.mana(player)).append("/").append((int) SpellMana.maxMana(player))
          .append(SpellMana.sharesExternalPool() ? " (shared pool)" : " (own pool)");
        // The finished text is fixed in an immutable string before the success supplier captures
        // it.
        String out = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(out), false);
        // Returns the count of active entries, which is 0 when none are memorized.
        return active.size();
    }

    /**
     * Used by the learn and cast branches, so any registered id can be suggested.
     */
    private static Iterable<String> allIds(CommandContext<CommandSourceStack> c) { return Spells.ids(); }
    private static Iterable<String> learnedIds(CommandContext<CommandSourceStack> c) {
        // getPlayer returns null for a non-player source, so suggestions fall back to an empty
        // list instead of throwing.
        ServerPlayer p = c.getSource().getPlayer();
        return p == null ? List.of() : SpellMemoryCapability.of(p).learned();
    }
    private static Iterable<String> slottedIds(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = c.getSource().getPlayer();
        return p == null ? List.of() : SpellMemoryCapability.of(p).slots();
    }
}
