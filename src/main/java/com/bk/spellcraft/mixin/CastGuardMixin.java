/*
 * Makes Epic Fight's guard skill report that it cannot be executed whenever CastGuard.blocks is
 * true for the player's patch. It injects at the head of isExecutableState and forces the result
 * to false; otherwise the original check runs unchanged.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.spell.CastGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/* Guard cannot be executed while CastGuard blocks it for this player. */
@Mixin(value = GuardSkill.class, remap = false)
public abstract class CastGuardMixin {
    @Inject(method = "isExecutableState", at = @At("HEAD"), cancellable = true)
    private void spellcraft$guardOwnership(PlayerPatch<?> patch, CallbackInfoReturnable<Boolean> result) {
        if (CastGuard.blocks(patch)) result.setReturnValue(false);
    }
}
