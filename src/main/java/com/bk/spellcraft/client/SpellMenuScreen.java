/*
 * Builds a two-page spell memory screen from ClientSpellState. On the left, learned spells are
 * grouped by school into rows of icon buttons; on the right, memorized slots are shown as labeled
 * buttons; each side has its own pager. init creates the widgets and fills the icon and label
 * lists, and render draws those lists over the widgets. Clicks send SlotPacket (true with a
 * learned spell's id, false with a slot's id), right-clicking a slot sends MoveSlotPacket, and
 * keys 1–5 send QuickBindPacket. tick reruns init through rebuildWidgets whenever the client
 * state's revision changes.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.network.MoveSlotPacket;
import com.bk.spellcraft.network.QuickBindPacket;
import com.bk.spellcraft.network.SlotPacket;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellLore;
import com.bk.spellcraft.spell.Spells;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Spell memory screen. The left page selects learned spells by school.
 * The right page lists the memorized slots with their key chords and
 * quick-cast bindings.
 */
public final class SpellMenuScreen extends Screen {
    /**
     * Layout in GUI pixels: rows start at y=TOP, a school row holds a label line plus a button at
     * y+10, and slot buttons are SLOT_ROW-1 tall, leaving a one-pixel gap.
     */
    private static final int TOP = 36, CELL = 24, SCHOOL_ROW = 38, SLOT_ROW = 20;
    /**
     * Chord labels for the first four slots; later slots show "V".
     */
    private static final String[] KEYS = { "LMB", "RMB", "C+LMB", "C+RMB" };
    private record SchoolRow(SpellLore.School school, List<Spell> spells) {}
    private record Icon(ResourceLocation png, int x, int y) {}
    private record Label(String text, int x, int y, int color) {}

    /**
     * The icon and label lists are refilled on every init and drawn in render.
     */
    private final List<Icon> icons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * Ids of the slots on the current slot page, in row order, with "" for unfilled slots; slotAt
     * indexes it by on-page row.
     */
    private final List<String> visibleSlots = new ArrayList<>();
    private int revision;
    /**
     * The page fields survive rebuilds because init only clamps them and never resets them.
     */
    private int schoolPage, slotPage, left, right, rightW, slotRows;

    public SpellMenuScreen() { super(Component.literal("Spell Memory")); }

    @Override protected void init() {
        revision = ClientSpellState.revision();
        // rebuildWidgets reruns init, so without this clear the icons and labels would pile up on
        // each rebuild.
        icons.clear(); labels.clear(); visibleSlots.clear();
        // Example: width 400 gives panelW 388, left 6, rightW 174 and right 220.
        int panelW = Math.min(500, width - 12);
        left = (width - panelW) / 2;
        rightW = Math.min(174, panelW / 2);
        right = left + panelW - rightW;
        // With left 6 and right 220, (220-6-8)/24 gives 8 spell columns.
        int cols = Math.max(1, ((right - left - 8) / CELL));
        // Example: height 240 gives (240-36-31)/38 = 4 school rows and 173/20 = 8 slot rows.
        int schoolRows = Math.max(1, ((height - TOP - 31) / SCHOOL_ROW));
        slotRows = Math.max(1, ((height - TOP - 31) / SLOT_ROW));
        List<String> slots = ClientSpellState.slots();
        int capacity = ClientSpellState.capacity();
        // Ids that Spells.byId cannot resolve are dropped; the rest are ordered by tier, then by
        // name.
        List<Spell> learned = ClientSpellState.learned().stream().map(Spells::byId).filter(Objects::nonNull)
            .sorted(Comparator.comparing(Spell::tier).thenComparing(Spell::displayName)).toList();
        List<SchoolRow> rows = new ArrayList<>();
        for (SpellLore.School school : SpellLore.School.values()) {
            List<Spell> all = learned.stream().filter(s -> s.school() == school).toList();
            // Each school's spells are split into rows of at most cols, so one school can span
            // several rows.
            for (int i = 0; i < all.size(); i += cols) rows.add(new SchoolRow(school, all.subList(i, Math.min(all.size(), i + cols))));
        }
        int pages = Math.max(1, (rows.size() + schoolRows - 1) / schoolRows);
        // The stored page may be past the end after the state or window shrinks, so it is clamped.
        schoolPage = Math.min(schoolPage, pages - 1);
        for (int i = schoolPage * schoolRows; i < Math.min(rows.size(), (schoolPage + 1) * schoolRows); i++) {
            SchoolRow row = rows.get(i);
            int y = TOP + (i % schoolRows) * SCHOOL_ROW;
            // A school's label is drawn on its first row and again at the top of each page; the
            // short-circuit keeps i-1 from being read at i=0.
            if (i % schoolRows == 0 || row.school() != rows.get(i - 1).school())
                labels.add(new Label(row.school().label(), left, y, row.school().color()));
            for (int c = 0; c < row.spells().size(); c++) {
                Spell spell = row.spells().get(c);
                int x = left + c * CELL;
                MutableComponent name = Component.literal(spell.displayName());
                Button b = Button.builder(Component.empty(), button -> SlotPacket.send(true, spell.id()))
                    .createNarration(ignored -> name).tooltip(Tooltip.create(name)).bounds(x, y + 10, CELL - 2, CELL - 2).build();
                // The button is disabled when the spell is already memorized or every slot is
                // full.
                b.active = !slots.contains(spell.id()) && slots.size() < capacity;
                addRenderableWidget(b); icon(spell.id(), x + 3, y + 13);
            }
        }
        if (rows.isEmpty()) labels.add(new Label("No spells learned", left, 41, 0x9B9B91));
        pager(left, TOP + schoolRows * SCHOOL_ROW, schoolPage, pages, true);

        // Pages are counted from capacity, not from filled slots, so empty slots still get rows.
        int slotPages = Math.max(1, (capacity + slotRows - 1) / slotRows);
        slotPage = Math.min(slotPage, slotPages - 1);
        for (int i = slotPage * slotRows; i < Math.min(capacity, (slotPage + 1) * slotRows); i++) {
            int y = TOP + (i % slotRows) * SLOT_ROW;
            String key = i < KEYS.length ? KEYS[i] : "V";
            String id = i < slots.size() ? slots.get(i) : "";
            Spell spell = Spells.byId(id);
            String value = spell == null ? "—" : spell.displayName();
            // The quick index is shown 1-based, so an id at quick index 0 gets "[Q1]".
            int quick = id.isEmpty() ? -1 : ClientSpellState.quick().indexOf(id);
            String label = key + "  " + value + (quick < 0 ? "" : "  [Q" + (quick + 1) + "]");
            MutableComponent full = Component.literal(label);
            // The text is cut to fit; the tooltip and narration carry the full label. Buttons
            // start at right+20, leaving the icon column free.
            Button b = Button.builder(Component.literal(font.plainSubstrByWidth(label, rightW - 28)),
                    button -> SlotPacket.send(false, id))
                .createNarration(ignored -> full).tooltip(Tooltip.create(full)).bounds(right + 20, y, rightW - 20, SLOT_ROW - 1).build();
            // Empty slots get a disabled button but still take a visibleSlots entry, keeping
            // indices aligned with rows.
            b.active = spell != null; addRenderableWidget(b); visibleSlots.add(id);
            if (spell != null) icon(id, right + 1, y + 1);
        }
        pager(right, TOP + slotRows * SLOT_ROW, slotPage, slotPages, false);
    }

    private void icon(String spell, int x, int y) {
        icons.add(new Icon(ResourceLocation.fromNamespaceAndPath("bks_spellcraft",
            "textures/gui/spells/" + spell + ".png"), x, y));
    }

    /**
     * Adds previous/next buttons and a page label only when there are two or more pages. Each
     * button changes its page field and rebuilds, so init redraws the page and clamps it.
     */
    private void pager(int x, int y, int page, int pages, boolean school) {
        if (pages < 2) return;
        for (int d : new int[] { -1, 1 }) {
            Button b = Button.builder(Component.literal(d < 0 ? "<" : ">"), ignored -> {
                if (school) schoolPage += d; else slotPage += d; rebuildWidgets();
            }).bounds(x + (d < 0 ? 0 : 53), y, 19, 17).build();
            b.active = page + d >= 0 && page + d < pages; addRenderableWidget(b);
        }
        labels.add(new Label((page + 1) + "/" + pages, x + 24, y + 4, 0xAAA99C));
    }

    /**
     * Maps a point to the id in that on-page slot row, or "" outside the right page, on a row's
     * gap pixel, or below the last row. Example: y=TOP+45 gives row 2 with remainder 5, so it
     * returns visibleSlots.get(2).
     */
    private String slotAt(double x, double y) {
        if (x < right || x >= right + rightW || y < TOP) return "";
        int i = (int)((y - TOP) / SLOT_ROW);
        return i < visibleSlots.size() && (y - TOP) % SLOT_ROW < SLOT_ROW - 1 ? visibleSlots.get(i) : "";
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        String spell = slotAt(x, y);
        if (!spell.isEmpty()) {
            // Right-click moves the slot one step, +1 with shift and -1 without. Left-click is
            // taken only in the icon column, because the button to its right handles its own
            // clicks.
            if (button == 1) { MoveSlotPacket.send(spell, hasShiftDown() ? 1 : -1); return true; }
            if (button == 0 && x < right + 20) { SlotPacket.send(false, spell); return true; }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // GLFW key codes for 1–5 are consecutive, so q runs 0–4.
        int q = key - GLFW.GLFW_KEY_1;
        if (q >= 0 && q < 5 && minecraft != null) {
            Window w = minecraft.getWindow();
            // keyPressed gets no cursor position, so the raw window cursor is scaled to GUI
            // coordinates.
            String spell = slotAt(minecraft.mouseHandler.xpos() * width / w.getScreenWidth(),
                minecraft.mouseHandler.ypos() * height / w.getScreenHeight());
            if (!spell.isEmpty()) {
                List<String> quick = ClientSpellState.quick();
                // The key toggles its binding. With quick=[a,b], pressing 2 over slot b sends (1,
                // "") to unbind; pressing it over another slot binds that slot.
                QuickBindPacket.send(q, q < quick.size() && spell.equals(quick.get(q)) ? "" : spell);
                return true;
            }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void tick() { if (ClientSpellState.revision() != revision) rebuildWidgets(); }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first, so labels and spell icons appear on top of the blank spell
        // buttons.
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 5, 0xE8E6D8);
        graphics.drawString(font, "Learned", left, 21, 0xA0C0E8, true);
        // The count is read live each frame, not from the init snapshot.
        graphics.drawString(font, "Memorized  " + ClientSpellState.slots().size() + "/" + ClientSpellState.capacity(),
            right, 21, 0xA0C0E8, true);
        for (Label label : labels) graphics.drawString(font, label.text(), label.x(), label.y(), label.color(), true);
        for (Icon icon : icons)
            graphics.blit(icon.png(), icon.x(), icon.y(), 0, 0, 16, 16, 16, 16);
    }
}
