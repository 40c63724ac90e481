// Stand-in for Minecraft's Language (the game isn't available here): a key -> text table the host can fill from a lang json.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    /**
     * The table starts empty here, whereas the game's default instance is loaded from its built-in
     * en_us.json.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }

    public static Language getInstance() { return instance; }
    /** Host hook: makes this the current language (a new instance, so callers caching by identity refresh). */
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public boolean has(String key) { return table.containsKey(key); }
}
