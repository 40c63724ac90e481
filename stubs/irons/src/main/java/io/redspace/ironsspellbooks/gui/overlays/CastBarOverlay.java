// Stand-in for Iron's Spellbooks' CastBarOverlay (the add-on isn't available here): the HUD cast bar, drawn as its text.
package io.redspace.ironsspellbooks.gui.overlays;

import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 * Draws the spell id as text with no progress bar, unlike Iron's Spellbooks' cast bar.
 */
public class CastBarOverlay implements LayeredDraw.Layer {
    /** Shown while the local player casts a spell that takes time (instant casts have no bar). */
    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        CastType type = ClientMagicData.getCastType();
        if (type != CastType.LONG && type != CastType.CONTINUOUS) return;
        graphics.drawString(Minecraft.getInstance().font, "Iron cast bar: " + ClientMagicData.getCastingSpellId(), 0, 0, 0xFFFFFF, true);
    }
}
