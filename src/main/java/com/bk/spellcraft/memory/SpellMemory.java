/*
 * Holds one player's spell state: learned ids in learn order, an ordered slot row, a selected
 * index, a started flag and five quick binds. The mutators keep the slot row a duplicate-free
 * subset of learned: slot requires the spell to be learned, and forget clears both the slot and
 * the quick binds. deserializeNBT enforces the same rules again on load, and copyFrom replaces
 * every field from another instance.
 */
package com.bk.spellcraft.memory;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * What a player has learned, which of those spells are slotted (in order), the selected
 * index, whether they have started, and the quick-bind slots.
 */
public class SpellMemory implements INBTSerializable<CompoundTag> {

    /**
     * Insertion order is kept and survives serialization.
     */
    private final java.util.LinkedHashSet<String> learned = new java.util.LinkedHashSet<>();
    private final java.util.List<String> slots = new java.util.ArrayList<>();
    private int selected;
    private boolean started;

    /**
     * The returned views are read-only but live, so they reflect later changes.
     */
    public Set<String> learned() {
        return java.util.Collections.unmodifiableSet(learned);
    }

    /** Slotted spells, primary first. */
    public java.util.List<String> slots() {
        return java.util.Collections.unmodifiableList(slots);
    }

    public int selected() {
        return selected;
    }

    public void select(int index) {
        this.selected = index;
    }

    public boolean knows(String id) {
        return learned.contains(id);
    }

    public boolean isSlotted(String id) {
        return slots.contains(id);
    }

    /**
     * Returns false when the id was already learned.
     */
    public boolean learn(String id) {
        return learned.add(id);
    }

    /**
     * The result reports only the removal from learned, not whether a slot or quick bind was
     * cleared.
     */
    public boolean forget(String id) {
        slots.remove(id);
        quickForget(id); // a forgotten spell's quick binds go with it
        return learned.remove(id);
    }

    /** Slot a learned spell at the end of the row, up to {@code capacity} slots. */
    public boolean slot(String id, int capacity) {
        // With a capacity of 4 and four spells already slotted, this returns false.
        if (!learned.contains(id) || slots.contains(id) || slots.size() >= capacity) return false;
        slots.add(id);
        return true;
    }

    public boolean unslot(String id) {
        return slots.remove(id);
    }

    /**
     * Only the sign of direction counts: each call moves the spell one step. With [a,b,c],
     * move(b,-1) gives [b,a,c], while move(c,1) targets index 3 and returns false.
     */
    public boolean move(String id, int direction) {
        int index = slots.indexOf(id);
        int target = index + (direction < 0 ? -1 : 1);
        if (index < 0 || target < 0 || target >= slots.size()) return false;
        java.util.Collections.swap(slots, index, target);
        return true;
    }

    public boolean started() {
        return started;
    }

    public void markStarted() {
        this.started = true;
    }

    /**
     * Drops slots and quick binds whose spell no longer exists, after folding the legacy
     * {@code fire_bolt} id into {@code flame_sling}.
     */
    public void pruneUnavailable() {
        // The old fire_bolt id is kept in learned, and flame_sling is added alongside it; learned
        // is never pruned here.
        if (learned.contains("fire_bolt")) learned.add("flame_sling");
        // With slots [fire_bolt, flame_sling, x] where x is unregistered, the folded row is
        // [flame_sling]: the rename plus the duplicate check merge the first two.
        java.util.List<String> folded = new java.util.ArrayList<>();
        for (String id : slots) {
            String truth = "fire_bolt".equals(id) ? "flame_sling" : id;
            if (com.bk.spellcraft.spell.Spells.byId(truth) != null && !folded.contains(truth)) {
                folded.add(truth);
            }
        }
        slots.clear();
        slots.addAll(folded);
        for (int i = 0; i < QUICK_SLOTS; i++) {
            // The rename does not remove duplicates, so two quick slots may end up holding
            // flame_sling.
            if ("fire_bolt".equals(quick[i])) quick[i] = "flame_sling";
            if (quick[i] != null && com.bk.spellcraft.spell.Spells.byId(quick[i]) == null) quick[i] = null;
        }
    }

    /** Number of quick-bind slots. */
    public static final int QUICK_SLOTS = 5;

    /**
     * null marks an empty quick slot.
     */
    private final String[] quick = new String[QUICK_SLOTS];

    /** The spell a quick slot holds, or null for an empty or out-of-range slot. */
    public String quickSpell(int slot) {
        return slot >= 0 && slot < QUICK_SLOTS ? quick[slot] : null;
    }

    public void quickBind(int slot, String spellId) {
        if (slot < 0 || slot >= QUICK_SLOTS) return;
        // An empty or null id unbinds the slot; the id is not checked against learned here.
        quick[slot] = spellId == null || spellId.isEmpty() ? null : spellId;
    }

    private void quickForget(String spellId) {
        for (int i = 0; i < QUICK_SLOTS; i++) {
            if (spellId.equals(quick[i])) quick[i] = null;
        }
    }

    /**
     * The registry-aware overloads just delegate; the registries argument is not used.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        return serializeNBT();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        deserializeNBT(tag);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.put("Learned", strings(learned));
        tag.put("Slots", strings(slots));
        tag.putInt("Selected", selected);
        tag.putBoolean("Started", started);
        ListTag quickTag = new ListTag();
        // Empty slots are written as "", so the list always has QUICK_SLOTS entries, and "" reads
        // back as empty.
        for (String id : quick) quickTag.add(StringTag.valueOf(id == null ? "" : id));
        tag.put("Quick", quickTag);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        learned.clear();
        slots.clear();
        // A missing or wrong-typed list reads as empty, which leaves learned empty.
        for (Tag t : tag.getList("Learned", Tag.TAG_STRING)) learned.add(t.getAsString());
        for (Tag t : tag.getList("Slots", Tag.TAG_STRING)) {
            String id = t.getAsString();
            // Learned is filled first so that slots naming an unlearned or repeated id can be
            // dropped here.
            if (learned.contains(id) && !slots.contains(id)) slots.add(id);
        }
        // A negative stored index such as -2 loads as 0; there is no upper clamp.
        this.selected = Math.max(0, tag.getInt("Selected"));
        this.started = tag.getBoolean("Started");
        java.util.Arrays.fill(quick, null);
        ListTag quickTag = tag.getList("Quick", Tag.TAG_STRING);
        // A shorter list leaves the remaining quick slots empty, and extra entries are ignored.
        for (int i = 0; i < Math.min(QUICK_SLOTS, quickTag.size()); i++) {
            String id = quickTag.getString(i);
            // weapon_art stays bound even though it is never learned.
            if (!id.isEmpty() && (learned.contains(id) || "weapon_art".equals(id))) quick[i] = id;
        }
    }

    public void copyFrom(SpellMemory other) {
        this.learned.clear();
        this.learned.addAll(other.learned);
        this.slots.clear();
        this.slots.addAll(other.slots);
        this.selected = other.selected;
        this.started = other.started;
        // The array is copied element by element, so the two memories do not share one array.
        System.arraycopy(other.quick, 0, this.quick, 0, QUICK_SLOTS);
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        return list;
    }
}
