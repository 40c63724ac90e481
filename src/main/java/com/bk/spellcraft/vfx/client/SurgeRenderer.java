/*
 * Entity renderer for surges: MarbleDraw draws the body only when it is MARBLE, and every surge
 * then goes through the base renderer. No shadow is cast.
 */
package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.SurgeBody;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.flight.MarbleDraw;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Draws a surge's flight body; other bodies are drawn by the surge's own client particles. */
public class SurgeRenderer extends EntityRenderer<SurgeEntity> {

    public SurgeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(SurgeEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        // Only a flight (MARBLE body) keeps the history MarbleDraw reads.
        if (e.body() == SurgeBody.MARBLE) MarbleDraw.render(e, pt, ps, buf);
        // Runs for every body, so the base renderer's own drawing, such as a name tag, still
        // happens.
        super.render(e, yaw, pt, ps, buf, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SurgeEntity e) {
        // The block atlas is reported as the texture, though nothing in this class draws with it.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
