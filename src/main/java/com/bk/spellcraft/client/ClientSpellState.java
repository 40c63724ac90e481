/*
 * Holds the last synced copy of the player's spell memory, mana reading and casting-mode flag in
 * static fields for client code to read. accept replaces the memory lists and bumps a revision
 * counter, so readers can tell that a new snapshot arrived. clear resets every field except the
 * revision.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.memory.SlotRules;
import com.bk.spellcraft.network.MemorySyncPacket;

import java.util.Collections;
import java.util.List;

/** Client-side mirror of the player's spell memory, kept fresh by {@link MemorySyncPacket}. */
public final class ClientSpellState {
    private static List<String> learned = Collections.emptyList();
    private static List<String> slots = Collections.emptyList();
    private static int selected;
    private static int capacity;
    private static List<String> quick = Collections.emptyList();
    private static float ownMana;
    private static int revision;
    private static boolean castingMode;

    private ClientSpellState() {}

    public static void accept(MemorySyncPacket packet) {
        quick = packet.quick;
        // learned and slots are copied into unmodifiable lists, while quick keeps the packet's own
        // list reference.
        learned = List.copyOf(packet.learned);
        slots = List.copyOf(packet.slots);
        selected = packet.selected;
        capacity = packet.capacity;
        // clear leaves revision untouched, so the counter keeps rising across resets and a reader
        // never sees an old value repeat.
        revision++;
    }

    /** Advances each time a memory snapshot is accepted. */
    public static int revision() {
        return revision;
    }

    /** Accept the current-mana payload. */
    public static void acceptMana(float mana) {
        ownMana = mana;
    }

    public static boolean castingMode() {
        return castingMode;
    }

    /** Mirror the casting-mode setting. */
    public static void acceptCastingMode(boolean enabled) {
        castingMode = enabled;
    }

    public static void clear() {
        learned = Collections.emptyList();
        slots = Collections.emptyList();
        selected = 0;
        capacity = 0;
        ownMana = 0.0F;
        castingMode = false;
        quick = Collections.emptyList();
    }

    public static List<String> learned() {
        return learned;
    }

    public static List<String> slots() {
        return slots;
    }

    public static List<String> quick() {
        return quick;
    }

    /**
     * The scroll list is rebuilt from slots by SlotRules on every call, so scrollCount and
     * selectedId each recompute it.
     */
    public static List<String> scroll() {
        return SlotRules.scroll(slots);
    }

    public static int scrollCount() {
        return scroll().size();
    }

    public static int selected() {
        return selected;
    }

    public static int capacity() {
        return capacity;
    }

    public static String selectedId() {
        List<String> scroll = scroll();
        // floorMod wraps selected into range: selected 5 with 3 scroll entries picks index 2, and
        // -1 also picks 2. An empty scroll gives null.
        return scroll.isEmpty() ? null : scroll.get(Math.floorMod(selected, scroll.size()));
    }

    /** The most recently synced mana reading for this client's player (0 before any sync lands). */
    public static float ownMana() {
        return ownMana;
    }
}
