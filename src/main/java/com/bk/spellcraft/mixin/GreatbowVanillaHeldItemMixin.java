/*
 * Cancels ItemInHandLayer.renderArmWithItem while GreatbowCastVisual.hidesHeldItems is true for
 * the entity or LightningSpearCastVisual.hand returns non-null, so no vanilla held item is drawn
 * during those cast visuals.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.client.GreatbowCastVisual;
import com.bk.spellcraft.client.LightningSpearCastVisual;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Hide vanilla held items while the greatbow or lightning spear cast visuals are shown. */
@Mixin(ItemInHandLayer.class)
public abstract class GreatbowVanillaHeldItemMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void bk$hideHeldItemForBow(LivingEntity entity, ItemStack item, ItemDisplayContext context, HumanoidArm arm, PoseStack poses, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Both checks pass a fixed 1.0F instead of the frame's partial tick. The arm argument is
        // not consulted, so one cancel decision applies to both hands.
        if (GreatbowCastVisual.hidesHeldItems(entity, 1.0F) || LightningSpearCastVisual.hand(entity, 1.0F) != null) ci.cancel();
    }
}
