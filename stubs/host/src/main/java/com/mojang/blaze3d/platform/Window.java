// Stand-in for Minecraft's Window (the game isn't available here): a fixed 1920x1080 window at GUI scale 4.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 1920, height = 1080, guiScale = 4;

    /** The GLFW handle; there is no real window, so 0. */
    public long getWindow() { return 0L; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    /**
     * From the fixed numbers this gives 480x270, while the game's scale comes from the options and
     * the window size.
     */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
