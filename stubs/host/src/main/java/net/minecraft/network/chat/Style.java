// Stand-in for Minecraft's Style (the game isn't available here): an immutable text style (colour only).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final Integer color;

    private Style(Integer color) { this.color = color; }

    /** RGB colour, or null when unset. */
    public Integer getColor() { return color; }
    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF); }
    public Style withColor(ChatFormatting format) { return new Style(format.getColor()); }
    /**
     * Only the colour is kept here, whereas the game's applyFormat also sets bold, italic and
     * similar flags and resets on RESET.
     */
    public Style applyFormat(ChatFormatting format) { return withColor(format); }

    @Override public boolean equals(Object o) { return o instanceof Style s && java.util.Objects.equals(s.color, color); }
    @Override public int hashCode() { return java.util.Objects.hashCode(color); }
    @Override public String toString() { return color == null ? "Style{}" : String.format("Style{color=#%06X}", color); }
}
