// Stand-in for Minecraft's LightTexture (the game isn't available here): the packed full-bright value.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
}
