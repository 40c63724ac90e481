/*
 * Skips the body of Iron's CancelCastPacket handler lambda, so the cancel request has no effect,
 * whenever IronCastingAnimations.blocksActions is true for the player in the packet context.
 * @Coerce lets the packet parameter be typed as Object; the packet itself is never read.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.network.casting.CancelCastPacket", remap = false)
public abstract class IronCancelInputMixin {
    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void spellcraft$keepCommitted(IPayloadContext context, @Coerce Object packet, CallbackInfo ci) {
        if (IronCastingAnimations.blocksActions(context.player())) ci.cancel();
    }
}
