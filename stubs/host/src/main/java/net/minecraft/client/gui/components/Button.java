// Stand-in for Minecraft's Button (the game isn't available here): bounds, label, tooltip and press
// callback; a left click inside an active button presses it, and rendering draws its label.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button {
    public boolean active = true;
    public boolean visible = true;
    private final int x, y, width, height;
    private final Component message;
    private final OnPress onPress;
    private final Tooltip tooltip;

    protected Button(Builder b) {
        x = b.x; y = b.y; width = b.width; height = b.height;
        message = b.message; onPress = b.onPress; tooltip = b.tooltip;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public Tooltip getTooltip() { return tooltip; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void onPress() { onPress.onPress(this); }

    public boolean mouseClicked(double mx, double my, int button) {
        // No click sound is played here, unlike the game, which plays the button sound before the
        // press.
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        onPress();
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible && !message.getString().isEmpty())
            graphics.drawCenteredString(Minecraft.getInstance().font, message, x + width / 2,
                    y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    @FunctionalInterface
    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        /**
         * Narration is ignored here; the game's button uses it for its narration message.
         */
        public Builder createNarration(CreateNarration narration) { return this; }
        public Button build() { return new Button(this); }
    }
}
