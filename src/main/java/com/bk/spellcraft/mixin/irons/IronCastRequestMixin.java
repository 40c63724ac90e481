/*
 * Injects at the head of Iron's two server cast-start helpers in Utils. Each asks
 * IronCastingAnimations.blocksActions about the player; when it answers true the helper returns
 * false before Iron's body runs, and otherwise Iron proceeds as usual.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* A player's cast and quick-cast requests are refused while their current cast blocks actions. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.api.util.Utils", remap = false)
public abstract class IronCastRequestMixin {
    /**
     * Like the cancel request in IronCancelInputMixin, a request can't disturb a committed cast.
     * Returning false reports that no cast was started.
     */
    @Inject(method = "serverSideInitiateCast(Lnet/minecraft/server/level/ServerPlayer;)Z",
        at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void bks_spellcraft$keepCast(ServerPlayer player, CallbackInfoReturnable<Boolean> ci) {
        // setReturnValue on a cancellable callback also cancels the method, so nothing of Iron's
        // cast start runs.
        if (IronCastingAnimations.blocksActions(player)) ci.setReturnValue(false);
    }

    /**
     * The slot is never read, so every quick-cast slot is refused alike.
     */
    @Inject(method = "serverSideInitiateQuickCast(Lnet/minecraft/server/level/ServerPlayer;I)Z",
        at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void bks_spellcraft$keepQuickCast(ServerPlayer player, int slot,
                                                     CallbackInfoReturnable<Boolean> ci) {
        if (IronCastingAnimations.blocksActions(player)) ci.setReturnValue(false);
    }
}
