/*
 * Renders vfx entities without a shadow. Only the two slash aftermath styles get a body, drawn
 * through SlashAftermathDraw; every other style draws nothing of its own here.
 */
package com.bk.spellcraft.vfx.client;

import com.bk.spellcraft.vfx.entity.VfxEntity;
import com.bk.spellcraft.vfx.entity.VfxStyle;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Draws the slash aftermaths; the other vfx styles have no body of their own. */
public class VfxRenderer extends EntityRenderer<VfxEntity> {

    public VfxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius means none of these still effects casts a shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(VfxEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int packedLight) {
        // Every other style skips this draw but still reaches the base render call below.
        if (e.getStyle() == VfxStyle.WATERFOWL_AFTERMATH || e.getStyle() == VfxStyle.DESTINED_DEATH_AFTERMATH)
            SlashAftermathDraw.render(e, ps, buf, pt);
        super.render(e, yaw, pt, ps, buf, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(VfxEntity e) {
        // EntityRenderer requires a texture location, and this renderer reports the block atlas
        // for every style.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
