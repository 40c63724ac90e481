// Stand-in for brigadier's Suggestions (a small working replacement): the completions offered at a position of the line.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Holds plain strings and a start index, while brigadier's holds Suggestion objects with text
 * ranges.
 */
public record Suggestions(int start, List<String> list) {
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(0, List.of())); }

    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
}
