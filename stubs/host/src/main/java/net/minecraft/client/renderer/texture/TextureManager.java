// Stand-in for Minecraft's TextureManager (the game isn't available here): a type only.
package net.minecraft.client.renderer.texture;

public class TextureManager {}
