// Stand-in for Minecraft's SharedSuggestionProvider (the game isn't available here): suggests the candidates that
// match what has been typed (from the start, or from after an '_').
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) if (matchesSubStr(typed, c.toLowerCase(Locale.ROOT))) builder.suggest(c);
        return builder.buildFuture();
    }

    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; ; i = candidate.indexOf('_', i) + 1) {
            if (candidate.startsWith(typed, i)) return true;
            if (candidate.indexOf('_', i) < 0) return false;
        }
    }
}
