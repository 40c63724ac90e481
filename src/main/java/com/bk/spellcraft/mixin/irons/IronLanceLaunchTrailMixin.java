/*
 * Cancels the lightning lance projectile's trail-particle method on its earliest ticks, so no
 * trail is drawn at the launch point.
 */
package com.bk.spellcraft.mixin.irons;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the lightning lance's trail particles on its first tick, hiding the launch spark. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceProjectile", remap = false)
public abstract class IronLanceLaunchTrailMixin {

    @Inject(method = "trailParticles()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bks_spellcraft$skipLaunchSpark(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not itself an Entity
        // subtype; the check lets ticks 0 and 1 through and cancels the call there.
        if (((Entity) (Object) this).tickCount <= 1) {
            ci.cancel();
        }
    }
}
