// Stand-in for Minecraft's ItemTransform (the game isn't available here): the identity transform.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform();

    /**
     * Does nothing for any instance here; Minecraft's applies its rotation, translation and scale.
     */
    public void apply(boolean leftHand, PoseStack poseStack) {}
}
