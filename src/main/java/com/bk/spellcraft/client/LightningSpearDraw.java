package com.bk.spellcraft.client;

import com.bk.spellcraft.spell.LightningSpearProjection;
import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws the lightning spear as one animated frame of a vertical 16-frame texture strip. */
public final class LightningSpearDraw {
    /** Texture holding the spear's animation frames. */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bks_spellcraft", "textures/vfx/flight/lightning_spear.png");

    /** Builds the projection basis from the flight and camera directions and draws the spear. */
    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 direction,
            Vec3 toCamera, double gameTime, boolean held, float alpha) {
        render(pose, buffers, LightningSpearProjection.basis(direction, toCamera), gameTime, held, alpha);
    }

    /** Draws the current animation frame as a glowing quad; nothing is drawn without a basis or when invisible. */
    public static void render(PoseStack pose, MultiBufferSource buffers,
            LightningSpearProjection.Frame basis, double gameTime, boolean held, float alpha) {
        if (basis == null || alpha <= 0.0F) return;
        int frame = LightningSpearProjection.frame(gameTime);
        VertexConsumer consumer = buffers.getBuffer(VfxRenderTypes.glow(TEXTURE));
        // Corners of one 32x64 pixel frame in quad order. The same pixel coordinates place each
        // corner in space and pick its texture coordinates.
        int[][] uv = {{0, 0}, {0, 64}, {32, 64}, {32, 0}};
        for (int[] corner : uv) {
            Vec3 spatial = LightningSpearProjection.pixel(basis, corner[0], corner[1], held);
            // V selects the frame within the 16-frame strip. For frame 3, a bottom corner gets (3
            // + 64/64) / 16 = 0.25.
            VfxDraw.entityVertex(consumer, pose.last().pose(), pose.last().normal(),
                    (float) spatial.x, (float) spatial.y, (float) spatial.z,
                    corner[0] / 32.0F, (frame + corner[1] / 64.0F) / 16.0F,
                    0xFFFFFF, alpha);
        }
    }

    private LightningSpearDraw() {}
}
