/*
 * Cancels the PlayerAnimator compat render hook for a client player whose base layer, or any
 * active composite layer, is playing an animation registered under the bks_spellcraft namespace.
 * When no such layer exists, or the event carries no player patch, the hook runs as usual.
 */
package com.bk.spellcraft.mixin;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.api.client.event.types.render.ValidatePlayerModelEvent;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/* Skip PlayerAnimator's render hook while any active layer plays a spellcraft animation. */
@Mixin(targets = "yesman.epicfight.compat.playeranimator.PlayerAnimatorCompat", remap = false)
public abstract class CastPlayerAnimatorMixin {
    @Inject(method = "renderEvent", at = @At("HEAD"), cancellable = true, remap = false)
    private void bks_spellcraft$preserveCastingPose(ValidatePlayerModelEvent event, CallbackInfo ci) {
        AbstractClientPlayerPatch<?> patch = event.getPlayerPatch();
        if (patch == null) return;
        // The cast through Object gets past the compile-time type check; it throws
        // ClassCastException at runtime if the animator is not a ClientAnimator.
        ClientAnimator animator = (ClientAnimator) (Object) patch.getAnimator();
        if (owns(animator.baseLayer)) { ci.cancel(); return; }
        // Each priority is checked in turn, and layers that are missing or switched off are
        // skipped. The first layer that owns its animation cancels the hook.
        for (Layer.Priority priority : Layer.Priority.values()) {
            Layer layer = animator.baseLayer.getLayer(priority);
            if (layer != null && !layer.isOff() && owns(layer)) { ci.cancel(); return; }
        }
    }

    /**
     * True only when the layer's real animation exists and its registry name has the
     * bks_spellcraft namespace. A missing clip or a null name counts as not owned.
     */
    private static boolean owns(Layer layer) {
        AssetAccessor<? extends StaticAnimation> clip = layer.animationPlayer.getRealAnimation();
        if (clip == null || clip.get() == null) return false;
        ResourceLocation id = ((StaticAnimation) clip.get()).getRegistryName();
        return id != null && "bks_spellcraft".equals(id.getNamespace());
    }
}
