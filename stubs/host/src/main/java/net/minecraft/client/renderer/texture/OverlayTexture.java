// Stand-in for Minecraft's OverlayTexture (the game isn't available here): the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
