/*
 * Static helpers that each write one full-bright vertex, with colour unpacked from a 0xRRGGBB int
 * and no overlay. A floor lookup is passed straight to SurgeEntity.
 */
package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.BlockGetter;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Shared vertex helpers for the mod's full-bright quads, and the floor lookup the effects sit on. */
public final class VfxDraw {

    private VfxDraw() {
    }

    /** One full-bright NEW_ENTITY vertex with a fixed up normal. */
    public static void vertex(VertexConsumer c, Matrix4f m, float x, float y, float z,
                              float u, float v, int rgb, float a) {
        // Colour bytes are scaled to 0-1, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0. Alpha
        // passes through, and the normal stays (0, 1, 0) whatever the pose.
        c.addVertex(m, x, y, z)
                .setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0f, 1f, 0f);
    }

    /** As {@link #vertex}, with the up normal turned by the pose's normal matrix. */
    public static void entityVertex(VertexConsumer c, Matrix4f m, Matrix3f n, float x, float y, float z,
                                    float u, float v, int rgb, float a) {
        // m10, m11 and m12 are the normal matrix's second column, which is that matrix applied to
        // (0, 1, 0).
        c.addVertex(m, x, y, z)
                .setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(n.m10(), n.m11(), n.m12());
    }

    /** Top of the first solid block under a point, or null; the surge's own search, see {@link SurgeEntity#surfaceUnder}. */
    public static Float surfaceUnder(BlockGetter level, double x, double y, double z) {
        // Returns null when the search finds no solid block.
        return SurgeEntity.surfaceUnder(level, x, y, z);
    }
}
