// Stand-in for brigadier's StringArgumentType (a small working replacement): word() takes one unquoted token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    /** Letters, digits and _ - . + only, as brigadier's unquoted strings. */
    @Override public String parse(String token) throws CommandSyntaxException {
        // An empty token fails here, while brigadier's word() reads an empty string without error.
        if (token.isEmpty()) throw new CommandSyntaxException("Expected a word");
        for (char c : token.toCharArray())
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'))
                throw new CommandSyntaxException("Invalid character '" + c + "' in word '" + token + "'");
        return token;
    }
}
