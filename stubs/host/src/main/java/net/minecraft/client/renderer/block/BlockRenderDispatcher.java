// Stand-in for Minecraft's BlockRenderDispatcher (the game isn't available here): no models, no drawing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * Always the missing model in this stub; Minecraft looks up the state's baked model.
     */
    public BakedModel getBlockModel(BlockState state) { return Minecraft.getInstance().getModelManager().getMissingModel(); }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {}
}
