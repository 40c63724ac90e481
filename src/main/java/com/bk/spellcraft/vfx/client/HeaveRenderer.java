package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.HeaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Shows a heaved block as a tumbling, spinning block. The block is taken from
 * {@link HeaveEntity#getBlockId()}; unknown ids fall back to dirt. */
public class HeaveRenderer extends EntityRenderer<HeaveEntity> {
    // one block state per carried block id — render can run every frame, so resolve the registry
    // lookup once per id, not per render.
    private static final Map<String, BlockState> STATES = new HashMap<>();

    /**
     * Cached by id string. An unknown id resolves to air in the block registry and is drawn as
     * dirt; a malformed id makes parse throw, and nothing is cached for it.
     */
    private static BlockState blockFor(HeaveEntity e) {
        return STATES.computeIfAbsent(e.getBlockId(), id -> {
            Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            return b == Blocks.AIR ? Blocks.DIRT.defaultBlockState() : b.defaultBlockState();
        });
    }

    public HeaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(HeaveEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        float s = e.getSize();
        // At near-zero size there is nothing to see.
        if (s <= 0.01f) return;
        ps.pushPose();
        // Tumble about a horizontal axis: yaw to the spin axis, then spin about X.
        ps.mulPose(Axis.YP.rotationDegrees(e.getSpinAxis()));
        ps.mulPose(Axis.XP.rotationDegrees(e.getSpin(pt)));
        ps.scale(s, s, s);
        // Applied after the scale, so it is in block units: the unit block is centred on the
        // origin and spins about its middle.
        ps.translate(-0.5, -0.5, -0.5);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                blockFor(e), ps, buf, packedLight, OverlayTexture.NO_OVERLAY);
        ps.popPose();
        // Called after popPose so the base renderer gets the untransformed pose.
        super.render(e, yaw, pt, ps, buf, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(HeaveEntity e) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/dirt.png");
    }
}
