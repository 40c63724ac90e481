// Stand-in for FML's ModList (the game isn't available here): which mod ids are loaded, set by the host.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed until setLoaded replaces it; FML's list reflects the mods actually found.
     */
    private static volatile Set<String> loaded = Set.of("minecraft", "neoforge", "epicfight", "bks_spellcraft");

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modid) { return loaded.contains(modid); }

    /** Host-internal: the launcher sets the loaded mod ids at start. */
    public static void setLoaded(Collection<String> modids) { loaded = Set.copyOf(modids); }
}
