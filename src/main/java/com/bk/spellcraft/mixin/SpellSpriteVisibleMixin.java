/*
 * Hooks the head of ItemRenderer's model render. When SpellSpriteUploads.TRACK_USAGE is on, it
 * walks every quad of the baked model it is given and calls bks$markSpellSpriteVisible on each
 * sprite whose contents implement SpellSpriteUploadAccess. It only marks, and the render itself
 * goes on unchanged.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.client.SpellSpriteUploadAccess;
import com.bk.spellcraft.client.SpellSpriteUploads;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Marks the sprites of every item model the game draws as visible, so gated staff and Carian
 * animations keep uploading while they are on screen. */
@Mixin(ItemRenderer.class)
public abstract class SpellSpriteVisibleMixin {
    /**
     * One shared random for every call, reseeded before each lookup, so a model that picks its
     * quads at random returns the same ones each time.
     */
    @Unique private static final RandomSource bks$quadRandom = RandomSource.create(42L);

    @Inject(method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At("HEAD"))
    private void bks$markSpellSprites(ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poses, MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        if (!SpellSpriteUploads.TRACK_USAGE || model == null) return;
        // Side 6 yields the unculled quads, where item layers sit. Sprites without a gate ignore
        // the mark.
        for (int side = 0; side <= 6; side++) {
            bks$quadRandom.setSeed(42L);
            // Sides 0 to 5 index Direction.values(), one per face; a sprite used on several quads
            // is marked once per quad.
            for (BakedQuad quad : model.getQuads(null, side == 6 ? null : Direction.values()[side], bks$quadRandom))
                if (quad.getSprite().contents() instanceof SpellSpriteUploadAccess access)
                    access.bks$markSpellSpriteVisible();
        }
    }
}
