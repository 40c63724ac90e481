// Stand-in for Minecraft's Screen (the game isn't available here): title, size, widgets, and the
// event dispatch the mod's screen builds on. Shift is a state the host sets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static boolean shiftDown;

    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Host hook: the widgets in the order they were added. */
    public List<Button> widgets() { return widgets; }

    /** Called when the screen opens or the window resizes. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Clears and rebuilds the widgets on every call; the game calls init only the first time
        // and repositions the widgets on later calls.
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void tick() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Button b : List.copyOf(widgets)) b.render(graphics, mouseX, mouseY, partialTick);
    }

    /** The first widget that takes the click wins (a press may rebuild the widgets). */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Button b : List.copyOf(widgets)) if (b.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    /** Escape (256) closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled; the game also passes keys to the focused widget and moves focus
        // with Tab and the arrows.
        if (keyCode != 256) return false;
        onClose();
        return true;
    }

    public boolean isPauseScreen() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public static boolean hasShiftDown() { return shiftDown; }

    /** Host hook: Shift held or released. */
    public static void setShiftDown(boolean down) { shiftDown = down; }
}
