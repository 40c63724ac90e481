/*
 * Hooks the charge spell layer's render entry point in Iron's Spells and lets IronLanceCastVisual
 * decide, per entity and spell, whether that layer is skipped.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.client.IronLanceCastVisual;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels Iron's charge spell layer whenever IronLanceCastVisual takes over rendering for the spell. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.render.ChargeSpellLayer", remap = false)
public abstract class IronLanceLayerMixin {

    /**
     * require = 1 makes mixin loading fail if the handleRender target is not found, rather than
     * silently skipping. The hook is static to match the target method, and its parameters mirror
     * that method's signature.
     */
    @Inject(method = "handleRender", at = @At("HEAD"), cancellable = true,
            require = 1, remap = false)
    private static void bks_spellcraft$lanceAttachment(PoseStack stack,
            MultiBufferSource buffers, int light, LivingEntity entity,
            String spell, boolean left, CallbackInfo ci) {
        // When replaceLayer returns true the original layer never runs for this frame, so only the
        // custom visual is drawn; on false rendering proceeds unchanged.
        if (IronLanceCastVisual.replaceLayer(entity, spell)) {
            ci.cancel();
        }
    }
}
