/*
 * Reads the WALK_ONLY entity state from the local player's Epic Fight patch. While that state is
 * true, canStartSprinting returns false and sprinting is cleared at the head of every aiStep, so a
 * sprint that is already running stops on the next tick.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.gameasset.SourceLocomotion;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/* The walk-only state prevents starting a sprint and ends one already running. */
@Mixin(LocalPlayer.class)
public abstract class CastSprintMixin {
    /**
     * False when the player has no patch. Casting to Boolean and unboxing require the state to
     * hold a non-null Boolean.
     */
    @Unique private boolean bks_spellcraft$walkOnly() {
        PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch((LocalPlayer) (Object) this, PlayerPatch.class);
        return patch != null && (Boolean) patch.getEntityState().getState(SourceLocomotion.WALK_ONLY);
    }

    @Inject(method = "canStartSprinting", at = @At("HEAD"), cancellable = true)
    private void bks_spellcraft$walkCap(CallbackInfoReturnable<Boolean> callback) {
        if (bks_spellcraft$walkOnly()) callback.setReturnValue(false);
    }

    /**
     * canStartSprinting only gates new sprints, so clearing the flag each tick is what ends a
     * sprint that began before WALK_ONLY was set.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void bks_spellcraft$endExistingSprint(CallbackInfo callback) {
        if (bks_spellcraft$walkOnly()) ((LocalPlayer) (Object) this).setSprinting(false);
    }
}
