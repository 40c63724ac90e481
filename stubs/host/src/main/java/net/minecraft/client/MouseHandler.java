// Stand-in for Minecraft's MouseHandler (the game isn't available here): a cursor position the host sets.
package net.minecraft.client;

public class MouseHandler {
    private double xpos, ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /** Host hook: moves the cursor (window pixels). */
    public void setPos(double x, double y) { xpos = x; ypos = y; }
}
