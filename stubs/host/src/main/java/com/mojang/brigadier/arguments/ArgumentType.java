// Stand-in for brigadier's ArgumentType (a small working replacement): parses one space-free token of a typed line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Takes a whole token here, where brigadier's parse reads from a StringReader.
 */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
