// Stand-in for Minecraft's ShaderInstance (the game isn't available here): a type only, no shaders.
package net.minecraft.client.renderer;

public class ShaderInstance {}
