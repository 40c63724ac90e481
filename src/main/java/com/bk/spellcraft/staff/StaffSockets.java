package com.bk.spellcraft.staff;

import com.bk.spellcraft.item.StaffItem;
import com.bk.spellcraft.registry.SpellTags;
import com.bk.spellcraft.spell.PhantomGrip;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Spell sockets on staves and seals, stored in the stack's custom data. Sockets are numbered 1..4. */
public final class StaffSockets {
    public static final int SOCKETS = 4;             // the 4 casting slots
    /**
     * Socket numbers start at 1 and are stored under their decimal string keys "1" to "4".
     */
    public static final int LMB = 1;
    public static final int RMB = 2;
    public static final int SHIFT_LMB = 3;
    public static final int SHIFT_RMB = 4;

    public static final String SOCKETS_TAG = "Sockets";
    public static final String LOCKED_TAG = "Locked";

    private StaffSockets() {}

    /** The stack spells are cast from: the main hand, or an offhand staff when the main hand has no sockets. */
    public static ItemStack castingStack(LivingEntity actor) {
        ItemStack main = actor.getMainHandItem();
        ItemStack off = actor.getOffhandItem();
        // Only a staff is taken from the offhand. An offhand seal is never the casting stack.
        return !hasSockets(main) && off.is(SpellTags.STAVES)
                ? off : main;
    }

    /** Whether casts come from the left hand: the main hand has no sockets and the offhand is a staff,
     *  or the main hand is occupied and the offhand is socketed or a free phantom grip. */
    public static boolean castsLeft(ItemStack main, ItemStack off) {
        // && binds tighter than ||, so both cases require a main hand without sockets. The second
        // case also requires a non-empty main hand.
        return !hasSockets(main) && (off.is(SpellTags.STAVES)
                || !main.isEmpty() && (hasSockets(off)
                || PhantomGrip.free(off)));
    }

    /** Right-click casting needs a staff or a free phantom grip in the offhand. */
    public static boolean canUseRightClick(Player player) {
        return player.getOffhandItem().is(SpellTags.STAVES)
                || PhantomGrip.free(player.getOffhandItem());
    }

    public static boolean hasSockets(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(SpellTags.STAVES)
                || stack.is(SpellTags.SEALS));
    }

    public static String spellId(ItemStack stack, int socket) {
        // An empty stack, an out-of-range socket or a stack without custom data all read as "".
        if (stack.isEmpty() || socket < 1 || socket > SOCKETS || !stack.has(DataComponents.CUSTOM_DATA)) return "";
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root == null || !root.contains(SOCKETS_TAG, Tag.TAG_COMPOUND)) return "";
        // A missing key reads as "", e.g. an unfilled socket 3.
        String id = root.getCompound(SOCKETS_TAG).getString(Integer.toString(socket));
        return Spells.byId(id) == null ? "" : id; // a retired id sanitizes to empty
    }

    public static Spell spell(ItemStack stack, int socket) {
        String id = spellId(stack, socket);
        return id.isEmpty() ? null : Spells.byId(id);
    }

    public static boolean filled(ItemStack stack, int socket) {
        return !spellId(stack, socket).isEmpty();
    }

    /** Write a socket; locked sockets refuse. An empty or null id clears it. */
    public static boolean set(ItemStack stack, int socket, String spellId) {
        if (stack.isEmpty() || socket < 1 || socket > SOCKETS) return false;
        if (isLocked(stack, socket)) return false;
        // The tag is a copy, so every change is written back through stack.set.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag sockets = root.getCompound(SOCKETS_TAG);
        String old = sockets.getString(Integer.toString(socket));
        // spellId() reads a retired id as empty, so isLocked() never saw it as locked. Its stale
        // lock entry is dropped here so it does not carry over to the new spell.
        if (!old.isEmpty() && Spells.byId(old) == null) {
            unlock(stack, socket);
            // re-read so the unlock is not overwritten below
            root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            sockets = root.getCompound(SOCKETS_TAG);
        }
        if (spellId != null && !spellId.isEmpty()) sockets.putString(Integer.toString(socket), spellId);
        else sockets.remove(Integer.toString(socket));
        // An empty Sockets compound is removed rather than stored.
        if (sockets.isEmpty()) root.remove(SOCKETS_TAG);
        else root.put(SOCKETS_TAG, sockets);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return true;
    }

    public static void setLocked(ItemStack stack, int socket, String spellId) {
        if (stack.isEmpty() || socket < 1 || socket > SOCKETS) return;
        // set() refuses locked sockets, so the lock is lifted first and restored afterwards.
        unlock(stack, socket);
        set(stack, socket, spellId);
        lock(stack, socket);
    }

    /**
     * The lock set may be stored as an int list, an int array or a byte array. All three are
     * returned as a list of IntTags, and a missing tag yields an empty list.
     */
    static ListTag readLockedSockets(CompoundTag root) {
        if (root.contains(LOCKED_TAG, Tag.TAG_INT_ARRAY)) {
            ListTag locked = new ListTag();
            for (int socket : root.getIntArray(LOCKED_TAG)) locked.add(IntTag.valueOf(socket));
            return locked;
        }
        if (root.contains(LOCKED_TAG, Tag.TAG_BYTE_ARRAY)) {
            ListTag locked = new ListTag();
            for (byte socket : root.getByteArray(LOCKED_TAG)) locked.add(IntTag.valueOf(socket));
            return locked;
        }
        return root.getList(LOCKED_TAG, Tag.TAG_INT);
    }

    public static boolean isLocked(ItemStack stack, int socket) {
        // An empty or retired socket counts as unlocked even if it is listed in Locked.
        if (spellId(stack, socket).isEmpty()) return false;
        if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_DATA)) return false;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root == null || !(root.contains(LOCKED_TAG, Tag.TAG_LIST)
                || root.contains(LOCKED_TAG, Tag.TAG_INT_ARRAY)
                || root.contains(LOCKED_TAG, Tag.TAG_BYTE_ARRAY))) return false;
        ListTag locked = readLockedSockets(root);
        for (int i = 0; i < locked.size(); i++) if (locked.getInt(i) == socket) return true;
        return false;
    }

    public static void lock(ItemStack stack, int socket) {
        if (stack.isEmpty() || isLocked(stack, socket)) return;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The lock set is always written back as a list, so array forms are converted on the first
        // lock.
        ListTag locked = readLockedSockets(root);
        locked.add(IntTag.valueOf(socket));
        root.put(LOCKED_TAG, locked);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static void unlock(ItemStack stack, int socket) {
        if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_DATA)) return;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root == null || !(root.contains(LOCKED_TAG, Tag.TAG_LIST)
                || root.contains(LOCKED_TAG, Tag.TAG_INT_ARRAY)
                || root.contains(LOCKED_TAG, Tag.TAG_BYTE_ARRAY))) return;
        ListTag locked = readLockedSockets(root);
        // Removes every entry for the socket, duplicates included.
        locked.removeIf(tag -> tag instanceof IntTag it && it.getAsInt() == socket);
        // The Locked tag is removed once no socket remains in it.
        if (locked.isEmpty()) root.remove(LOCKED_TAG);
        else root.put(LOCKED_TAG, locked);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Whether the spell may go in the socket; staff items may restrict which spells they allow. */
    public static boolean fits(ItemStack stack, int socket, Spell spell) {
        if (spell == null || socket < 1 || socket > SOCKETS || !hasSockets(stack)) return false;
        // Items that are not a StaffItem accept any spell.
        if (stack.getItem() instanceof StaffItem staff && !staff.allows(spell)) return false;
        return true;
    }

    /** The LMB socket's spell if it is a melee spell, else null. */
    public static Spell meleeSpell(ItemStack stack) {
        Spell spell = spell(stack, LMB);
        // Only the LMB socket is checked; melee spells in other sockets give null.
        return spell != null && spell.kind() == Spell.Kind.MELEE ? spell : null;
    }

    /** True for the right-click sockets, {@code RMB} and {@code SHIFT_RMB}. */
    public static boolean needsFreeLeftHand(int socket) {
        return socket == RMB || socket == SHIFT_RMB;
    }

}
