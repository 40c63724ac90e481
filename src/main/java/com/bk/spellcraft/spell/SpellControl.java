package com.bk.spellcraft.spell;

import com.bk.spellcraft.compat.WeaponArtsBridge;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.memory.SlotRules;
import com.bk.spellcraft.memory.SpellMemory;
import com.bk.spellcraft.memory.SpellMemoryCapability;
import com.bk.spellcraft.network.MemorySyncPacket;
import com.bk.spellcraft.power.SpellPower;
import com.bk.spellcraft.spell.spells.CarianBladeSpell;
import com.bk.spellcraft.staff.ConjuredCombo;
import com.bk.spellcraft.staff.StaffMirror;
import com.bk.spellcraft.staff.StaffSockets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Server-side selector control: {@link #castSelected} for the V key,
 * {@link #castQuick}/{@link #releaseFrom} for the quick-bar hotkeys,
 * {@link #cycle} to move the selection, {@link #sync} for refresh.
 */
public final class SpellControl {

    /** {@code channel} given to the V cast, distinct from any quick slot. */
    public static final int SELECTOR_CHANNEL = -1;

    private SpellControl() {}

    /** Cast whatever is currently selected on the scroller (the V key). */
    public static void castSelected(ServerPlayer player) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        List<String> scroll = SlotRules.scroll(player, memory);
        if (scroll.isEmpty()) {
            player.displayClientMessage(Component.literal(
                    "Nothing to cast on V - memorize a fifth spell (Y)."), true);
            return;
        }
        // Writes the wrapped index back, so a selection left stale by a shrunken scroller is
        // corrected here; stored 5 with 3 entries becomes 2.
        int selected = clampSelected(memory, scroll.size());
        Spell spell = Spells.byId(scroll.get(selected));
        if (spell == null) {
            return;
        }
        castSpell(player, spell, SELECTOR_CHANNEL);
    }

    /**
     * Cast any known spell regardless of slot. Everything but the weapon art
     * requires casting mode; without it only a message is shown.
     *
     * @param channel the channel that owns this cast, or {@link #SELECTOR_CHANNEL}
     *                for the selector; channels from 100 up refer to staff sockets.
     */
    public static void castSpell(ServerPlayer player, Spell spell, int channel) {
        // The weapon art is the only spell that can be cast outside casting mode.
        if (!"weapon_art".equals(spell.id()) && !CastingMode.enabled(player)) {
            player.displayClientMessage(
                    Component.translatable("message.bks_spellcraft.casting_mode.required"), true);
            return;
        }
        // Melee spells return before socket tagging, the charge and stream gates, buffering and
        // the mana check.
        if (spell.kind() == Spell.Kind.MELEE) {   // conjured combo: the spell IS the swing
            ConjuredCombo.swing(player, spell);
            return;
        }
        // Tag this cast as coming from a locked staff socket (channels 100+).
        SpellPower.socketCast(player, channel >= 100
                && StaffSockets.isLocked(StaffSockets.castingStack(player),
                        channel - 100));
        // Runs after the socket tag so the bridge sees it, and before the charge, stream and chain
        // gates, so a weapon-art press is never swallowed or held.
        if ("weapon_art".equals(spell.id())) { WeaponArtsBridge.press(player, channel); return; }
        // While a spell is charging, the press is swallowed, never buffered.
        if (ChargeTracker.charging(player)) return;
        // While a stream is running, the press is swallowed, never buffered.
        if (StreamChannel.busy(player)) return;
        // Chain-locked: only a combo passes; anything else is held.
        if (ChainLock.locked(player) && !SourceCasting.canCombo(player, spell)) {
            // Held presses keep their channel, so releaseFrom on that channel can later drop them.
            CastBuffer.hold(player, spell, channel);
            return;
        }
        // Reached only when the press was neither swallowed nor held.
        StreamChannel.clearPreRelease(player);
        // A Staff Swing without source-stage data waits until the swing chain
        // accepts another press.
        if (spell.group() == AnimationGroup.STAFF_SWING
                && SourceStages.of(spell, SpellCasting.resolveHand(player)) == null
                && !StaffSwingChain.canPress(player)) {
            CastBuffer.hold(player, spell, channel);
            return;
        }

        // A null result drops the press silently, without a message or buffering.
        SpellCasting.Prepared prepared = SpellCasting.prepare(player, spell);
        if (prepared == null) {
            return;
        }
        // Character-state gate: while skills can't be used, the cast is held,
        // except a Carian Blade that can combo.
        if (!prepared.patch().getEntityState().canUseSkill()
                && !(spell instanceof CarianBladeSpell
                        && SourceCasting.canCombo(player, spell))) {
            CastBuffer.hold(player, spell, channel);
            return;
        }
        // The buffer is cleared once no hold applies, even if the mana check below then fails.
        CastBuffer.clear(player);
        // Charged spells check mana at the press and hand off to ChargeTracker; they never reach
        // commit here. Creative players skip every mana check.
        if (spell.chargeProfile() != null) {
            if (!player.isCreative() && SpellMana.mana(player) < SpellMana.costOf(player, spell)) {
                FailedCasting.play(player, prepared.hand());
                return;
            }
            ChargeTracker.press(player, spell, prepared.patch(), prepared.hand());
            return;
        }
        if (!player.isCreative() && SpellMana.mana(player) < SpellMana.costOf(player, spell)) {
            FailedCasting.play(player, prepared.hand());
            return;
        }
        SpellCasting.commit(player, spell, prepared, 1);
    }

    /** Whether the player is in an attack animation (already swinging). */
    static boolean swinging(ServerPlayerPatch patch) {
        // Any runtime failure while reading the animator counts as not swinging.
        try {
            AnimationPlayer player = patch.getAnimator().getPlayerFor(null);
            if (player == null || player.isEmpty() || player.isEnd()) {
                return false;
            }
            return player.getAnimation().get() instanceof AttackAnimation;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Settle a channelled spell the selector (V) is still holding. */
    public static void releaseCast(ServerPlayer player) {
        releaseFrom(player, SELECTOR_CHANNEL);
    }

    /** Settle a spell the given channel is still holding, or drop a
     *  held-but-unstarted cast of that channel (see CastBuffer.released). */
    public static void releaseFrom(ServerPlayer player, int channel) {
        // A held-but-unstarted cast consumes the key-up; nothing else is released for it.
        if (CastBuffer.released(player, channel)) return;
        WeaponArtsBridge.release(player, channel);
        // Charge and stream release take only the player, so a key-up on any channel settles them.
        ChargeTracker.release(player);
        StreamChannel.release(player);
    }

    /** Move the selector by one step of the scroller. */
    public static void cycle(ServerPlayer player, int direction) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        List<String> scroll = SlotRules.scroll(player, memory);
        // With zero or one entry there is nowhere to move.
        if (scroll.size() <= 1) {
            return;
        }
        int selected = clampSelected(memory, scroll.size());
        // Wraps both ways: selected 0, direction -1, four entries gives 3.
        memory.select(Math.floorMod(selected + direction, scroll.size()));
        sync(player);
    }

    /** Reorder one entry of the memory by a step. */
    public static void move(ServerPlayer player, Spell spell, int direction) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        if (!memory.move(spell.id(), direction)) return;
        sync(player);
    }

    /** A brand-new character starts with no spells. */
    public static final List<String> STARTERS = List.of();

    public static void grantStarters(ServerPlayer player) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        // The started flag makes this run once per character. STARTERS is empty, so it only marks
        // and syncs.
        if (memory.started()) return;
        memory.markStarted();
        sync(player);
    }

    /**
     * Cast the spell a quick hotkey holds; {@link #releaseFrom} settles it
     * when the key comes up.
     */
    public static void castQuick(ServerPlayer player, int slot, boolean pressed) {
        // The quick slot index doubles as the channel (0-4), apart from the selector's -1 and
        // socket channels from 100.
        if (!pressed) {          // key-up: settle whatever this slot holds
            releaseFrom(player, slot);
            return;
        }
        SpellMemory memory = SpellMemoryCapability.of(player);
        String id = memory.quickSpell(slot);
        if (id == null) {
            player.displayClientMessage(Component.literal(
                    "Quick slot " + (slot + 1) + " is empty - bind a spell in the menu (Y)."), true);
            return;
        }
        Spell spell = Spells.byId(id);
        // A bound id that no longer resolves does nothing and shows no message.
        if (spell != null) castSpell(player, spell, slot);
    }

    /** Bind (or clear, on an empty id) a quick slot; named feedback. */
    public static void quickBind(ServerPlayer player, int slot, String spellId) {
        // Five quick slots, 0 to 4, matching quickList.
        if (slot < 0 || slot >= 5) return;
        SpellMemory memory = SpellMemoryCapability.of(player);
        // A null or empty id clears the slot. An unregistered id, or a known-only spell the player
        // hasn't learned, is ignored with no message.
        if (spellId != null && !spellId.isEmpty()) {
            // Only weapon_art may live in a quick slot without being known.
            boolean art = "weapon_art".equals(spellId);
            if (Spells.byId(spellId) == null || (!art && !memory.knows(spellId))) return;
        }
        memory.quickBind(slot, spellId);
        Spell spell = Spells.byId(spellId == null ? "" : spellId);
        player.displayClientMessage(Component.literal(spell == null
                ? "Quick slot " + (slot + 1) + " cleared."
                : spell.displayName() + " -> quick slot " + (slot + 1) + "."), true);
        sync(player);
    }

    /**
     * Teach a spell; {@code false} if already known. A learned spell also
     * takes an active slot when one is free.
     */
    public static boolean learn(ServerPlayer player, Spell spell) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        if (!memory.learn(spell.id())) return false;
        // When memory is full the spell stays learned but unslotted, and this still returns true.
        boolean slotted = memory.slot(spell.id(), SlotRules.capacity(player));
        player.displayClientMessage(Component.literal(slotted
                ? "Learned " + spell.displayName() + " - memorized."
                : "Learned " + spell.displayName() + " (memory is full)."), true);
        sync(player);
        return true;
    }

    /** Drop a learned spell from memory entirely. */
    public static boolean forget(ServerPlayer player, Spell spell) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        if (!memory.forget(spell.id())) return false;
        sync(player);
        return true;
    }

    /** Slot a known spell into an active selector slot, if room. */
    public static boolean slot(ServerPlayer player, Spell spell) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        boolean slotted = memory.slot(spell.id(), SlotRules.capacity(player));
        if (slotted) sync(player);
        return slotted;
    }

    /** Drop a spell out of the selector. */
    public static boolean unslot(ServerPlayer player, Spell spell) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        boolean removed = memory.unslot(spell.id());
        if (removed) sync(player);
        return removed;
    }

    /** Push known spells, active slots, selection, capacity and quick slots to the client. */
    public static void sync(ServerPlayer player) {
        SpellMemory memory = SpellMemoryCapability.of(player);
        // Pruning and the staff mirror run before the active list is read, so the packet reflects
        // their result.
        memory.pruneUnavailable();
        StaffMirror.mirror(player);
        List<String> active = SlotRules.active(player, memory);
        List<String> scroll = SlotRules.scroll(active);
        // Learned ids are filtered to registered spells. An empty scroller sends selection 0 and
        // leaves the stored selection as is.
        MemorySyncPacket.send(player, new MemorySyncPacket(
                memory.learned().stream().filter(id -> Spells.byId(id) != null).toList(),
                active,
                scroll.isEmpty() ? 0 : clampSelected(memory, scroll.size()),
                SlotRules.capacity(player),
                quickList(memory)));
    }

    /** The five bindings as ids ("" for empty). */
    private static List<String> quickList(SpellMemory memory) {
        // Always five entries in slot order, "" for unbound, so the client can index by slot.
        List<String> quick = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            String id = memory.quickSpell(i);
            quick.add(id == null ? "" : id);
        }
        return quick;
    }

    private static int clampSelected(SpellMemory memory, int activeCount) {
        // max(1) keeps floorMod from dividing by zero when nothing is active; then the result is
        // 0. Stored -1 with 3 entries gives 2.
        int selected = Math.floorMod(memory.selected(), Math.max(1, activeCount));
        memory.select(selected);
        return selected;
    }
}
