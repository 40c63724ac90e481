/*
 * Draws, each frame while the game view is showing, a right-aligned text block left of the hotbar
 * (casting mode, selected spell with cast key and position, four socket rows) and a thin mana bar
 * to its right. Formatted strings are cached in static fields and rebuilt only when their inputs
 * change. drawReadout calls refreshTextContext before reading any cache, so a new Language
 * instance or a rebound cast key clears the stale text first. The mana bar hides itself when mana
 * is drawn from a shared external pool, when max mana is not positive, or when mana is full.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.mana.SpellMana;
import com.bk.spellcraft.memory.HandSockets;
import com.bk.spellcraft.registry.SpellAttributes;
import com.bk.spellcraft.spell.CastingMode;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.Spells;
import com.bk.spellcraft.staff.StaffSockets;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** キャスティングモード、選択中のスペル、ソケットをホットバー左側に表示する HUD。 */
public final class SpellHudOverlay implements LayeredDraw.Layer {

    /**
     * The only instance; the constructor is private and all caches are static.
     */
    public static final SpellHudOverlay INSTANCE = new SpellHudOverlay();

    private static final int TEXT_COLOR = 0xE8E6D8;
    private static final int DIM = 0x666666;
    private static final int LOCKED = 0xFFD060;
    /**
     * Fill colours carry alpha in the top byte (0xA0, 0xE0), unlike the text colours above.
     */
    private static final int BAR_BACK = 0xA0101018;
    private static final int BAR_FILL = 0xE0739FFF;
    /**
     * Fixed row labels for sockets 1..4, indexed by slot - 1.
     */
    private static final String[] KEYS = {"LMB", "RMB", "C+LMB", "C+RMB"};

    /**
     * Compared by identity, so any new Language instance clears the cached texts.
     */
    private static Language textLanguage;
    private static Object modeKey;
    private static Object castKey;
    private static String modeText;
    private static String castKeyText;
    private static String selectedText;
    private static String selectedName;
    /**
     * Mode codes are 0 off, 1 on, 2 automatic; -1 matches none of them.
     */
    private static int lastMode = -1;
    private static int lastSelected = -1;
    private static int lastCount = -1;
    /**
     * Per-slot caches indexed by slot - 1: the name last formatted and its finished line; nulling
     * a name forces that row to rebuild.
     */
    private static final String[] socketNames = new String[4];
    private static final String[] socketTexts = new String[4];

    private SpellHudOverlay() {}

    /**
     * Clearing castKey on a language change makes the second check below differ, so castKeyText is
     * re-translated and selectedText rebuilt in the same call.
     */
    private static void refreshTextContext() {
        Language language = Language.getInstance();
        if (language != textLanguage) {
            textLanguage = language;
            selectedText = null;
            modeText = null;
            castKey = null;
            Arrays.fill(socketNames, null);
        }
        if (!Objects.equals(castKey, SpellKeys.CAST.getKey())) {
            castKey = SpellKeys.CAST.getKey();
            castKeyText = SpellKeys.CAST.getTranslatedKeyMessage().getString();
            selectedText = null;
        }
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker dt) {
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden or any screen is open.
        if (mc.options.hideGui || mc.screen != null) return;
        Player p = mc.player;
        if (p == null || !p.isAlive()) return;

        drawReadout(mc, g, sw, sh);
        drawOwnManaBar(mc, g, sw, sh);
    }

    private static void drawReadout(Minecraft mc, GuiGraphics g, int sw, int sh) {
        // x is the right edge of every line, drawn at x - width; rows are mode at baseY - 10,
        // spell at baseY, socket n at baseY + 10n.
        int x = sw / 2 - 95;
        int baseY = sh - 35;
        boolean enabled = CastingMode.enabled(mc.player);
        refreshTextContext();
        // Disabled gives 0; enabled gives 2 when automatic, else 1. Code 2 picks the staff label.
        int modeValue = !enabled ? 0 : CastingMode.automatic(mc.player) ? 2 : 1;
        // The casting-mode key's translated name is embedded, so rebinding that key also rebuilds
        // the line.
        if (modeText == null || lastMode != modeValue || !Objects.equals(modeKey, SpellKeys.CASTING_MODE.getKey())) {
            lastMode = modeValue;
            modeKey = SpellKeys.CASTING_MODE.getKey();
            modeText = Component.translatable("hud.bks_spellcraft.casting_mode",
                    SpellKeys.CASTING_MODE.getTranslatedKeyMessage(),
                    Component.translatable(modeValue == 2
                            ? "hud.bks_spellcraft.casting_mode.staff"
                            : enabled ? "hud.bks_spellcraft.casting_mode.on" : "hud.bks_spellcraft.casting_mode.off")).getString();
        }
        String mode = modeText;
        g.drawString(mc.font, mode, x - mc.font.width(mode), baseY - 10, enabled ? TEXT_COLOR : DIM, true);

        String selected = ClientSpellState.selectedId();
        if (selected != null) {
            Spell sp = Spells.byId(selected);
            // An id with no registered spell is shown raw.
            String name = sp == null ? selected : sp.displayName();
            int index = ClientSpellState.selected();
            int count = ClientSpellState.scrollCount();
            if (selectedText == null || index != lastSelected || count != lastCount
                    || !Objects.equals(name, selectedName)) {
                selectedName = name;
                lastSelected = index;
                lastCount = count;
                // The index is zero-based and shown one-based: selected() 2 with scrollCount() 5
                // ends the line with "3/5".
                selectedText = castKeyText + "  " + name + "  " + (index + 1) + "/" + count;
            }
            String text = selectedText;
            // weapon_art stays bright with casting mode off, matching SpellInput.mayCast, which
            // allows it in any mode.
            boolean weaponArt = "weapon_art".equals(selected);
            g.drawString(mc.font, text, x - mc.font.width(text), baseY,
                    enabled || weaponArt ? TEXT_COLOR : DIM, true);
        }

        ItemStack main = StaffSockets.castingStack(mc.player);
        boolean staff = StaffSockets.hasSockets(main);
        // Socket rows appear only in casting mode; staff sockets come from the casting stack,
        // otherwise from the player's hand sockets.
        if (!enabled) return;
        for (int slot = 1; slot <= 4; slot++) {
            Spell sp = staff ? StaffSockets.spell(main, slot) : HandSockets.spell(mc.player, slot);
            // When the main-hand item does not accept this slot, the row shows the translated
            // vanilla attack key name; textLanguage was set by refreshTextContext above.
            boolean attackButton = !HandSockets.acceptsSocket(mc.player.getMainHandItem(), slot);
            String name = attackButton ? textLanguage.getOrDefault("key.attack")
                    : sp == null ? "-" : sp.displayName();
            int index = slot - 1;
            // Keyed on the name alone, since each row's label is constant.
            if (!Objects.equals(socketNames[index], name)) {
                socketNames[index] = name;
                socketTexts[index] = KEYS[index] + "  " + name;
            }
            String text = socketTexts[index];
            // No spell dims the row even on attack rows; a locked staff slot uses LOCKED.
            int color = sp == null ? DIM
                    : staff && StaffSockets.isLocked(main, slot) ? LOCKED : TEXT_COLOR;
            g.drawString(mc.font, text, x - mc.font.width(text), baseY + 10 * slot, color, true);
        }
    }

    /** 自分の残マナをホットバー右側に細く表示する。 */
    private static void drawOwnManaBar(Minecraft mc, GuiGraphics g, int sw, int sh) {
        if (SpellMana.sharesExternalPool()) return;
        float max = (float) mc.player.getAttributeValue(SpellAttributes.MAX_MANA);
        if (max <= 0f) return;
        // Clamped so the fill never exceeds the bar: mana 25 of max 100 gives a 15-pixel fill of
        // 60.
        float mana = Math.min(ClientSpellState.ownMana(), max);
        if (mana >= max) return;                      // 満タンのときは出さない
        int w = 60;
        int x = sw / 2 + 95;
        int y = sh - 34;
        // Background spans the full 60 pixels, then the fill is drawn over it from the same left
        // edge, both 3 pixels tall.
        g.fill(x, y, x + w, y + 3, BAR_BACK);
        g.fill(x, y, x + (int) (w * (mana / max)), y + 3, BAR_FILL);
    }
}
