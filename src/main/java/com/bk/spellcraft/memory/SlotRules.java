/*
 * Turns a SpellMemory's stored slots into the active list (registered ids, capped by capacity) and
 * splits that list into hand sockets and scroller entries. Capacity grows with the bk_levels mind
 * stat through BkLevelsBridge.
 */
package com.bk.spellcraft.memory;

import com.bk.spellcraft.compat.BkLevelsBridge;
import com.bk.spellcraft.spell.Spells;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * How the memorized row is read. The first {@link HandSockets#SOCKETS} active slots are the hand
 * sockets (LMB, RMB, C+LMB, C+RMB); every slot after them belongs to the V scroller.
 */
public final class SlotRules {

    /**
     * Slots every player has: the four sockets and six scroller entries.
     */
    public static final int BASE_CAPACITY = 10;

    private SlotRules() {}

    /**
     * The slotted spells that count, in order: registered ones only, at most {@link #capacity}.
     * Slots past the capacity stay stored but are not active.
     */
    public static List<String> active(Player player, SpellMemory memory) {
        // Filtering runs before limit, so an unregistered id takes no capacity: with capacity 10
        // and an unknown id in slot 3, stored slot 11 becomes active.
        return memory.slots().stream()
                .filter(id -> Spells.byId(id) != null)
                .limit(capacity(player))
                .toList();
    }

    /** The V scroller's entries: the active slots after the hand sockets. */
    public static List<String> scroll(Player player, SpellMemory memory) {
        return scroll(active(player, memory));
    }

    /** The entries of {@code active} after the hand sockets, e.g. 6 active give 2. */
    public static List<String> scroll(List<String> active) {
        // A subList view of active; Math.min keeps the start in range, so three active slots give
        // an empty list.
        return active.subList(Math.min(HandSockets.SOCKETS, active.size()), active.size());
    }

    /**
     * Memory slots: {@link #BASE_CAPACITY}, plus the bk_levels mind stat when that add-on is
     * installed (a negative reading adds nothing).
     */
    public static int capacity(Player player) {
        Integer mind = BkLevelsBridge.mind(player);
        // A mind reading of 3 gives 13; a null reading gives 10.
        return BASE_CAPACITY + (mind == null ? 0 : Math.max(0, mind));
    }
}
