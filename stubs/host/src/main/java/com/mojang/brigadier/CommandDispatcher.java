// Stand-in for brigadier's CommandDispatcher (a small working replacement): registers literal trees (merging same-named
// literals), parses a typed line token by token and runs it, and lists completions for a partly typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }
    public CommandNode<S> getRoot() { return root; }

    /** Runs a line such as "/spellcraft cast fireball 2" (the slash is optional) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Dropping a leading slash is this stub's own; brigadier's dispatcher reads the slash as
        // part of the first word and reports an unknown command.
        String line = input.startsWith("/") ? input.substring(1) : input;
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        // Splits on single spaces only, so a quoted or multi-word argument fails here, and the
        // first child that parses is taken, where brigadier weighs every child.
        if (!line.isEmpty()) for (String token : line.split(" ", -1)) node = step(node, token, source, args);
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        return node.getCommand().run(new CommandContext<>(source, line, args));
    }

    private CommandNode<S> step(CommandNode<S> node, String token, S source, Map<String, Object> args) throws CommandSyntaxException {
        CommandNode<S> literal = node.getChild(token);
        if (literal != null && literal.isLiteral() && literal.canUse(source)) return literal;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) continue;
            try {
                args.put(child.getName(), child.getType().parse(token));
                return child;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + token);
    }

    /** Completions for the last (partly typed) token of the line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        String line = input.startsWith("/") ? input.substring(1) : input;
        int space = line.lastIndexOf(' '), start = input.length() - line.length() + space + 1;
        String partial = line.substring(space + 1).toLowerCase(Locale.ROOT);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        try {
            if (space >= 0) for (String token : line.substring(0, space).split(" ", -1)) node = step(node, token, source, args);
        } catch (CommandSyntaxException e) {
            return Suggestions.empty();
        }
        List<String> out = new ArrayList<>();
        CommandContext<S> context = new CommandContext<>(source, line, args);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(partial)) out.add(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    for (String s : child.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList())
                        if (!out.contains(s)) out.add(s);
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        out.sort(String::compareToIgnoreCase);   // the chat box lists them in this order
        return CompletableFuture.completedFuture(new Suggestions(start, out));
    }
}
