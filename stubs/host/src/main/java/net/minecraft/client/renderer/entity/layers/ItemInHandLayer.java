// Stand-in for Minecraft's ItemInHandLayer (the game isn't available here): a mixin target type only.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {}
