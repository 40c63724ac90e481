/*
 * Makes the static AttackJumpGate.allowed return false when the patch is non-null, wraps a Player,
 * and IronCastingAnimations.blocksActions holds for that player. Every other case falls through to
 * the original check. With require = 1, a missing injection point is an error once the mixin is
 * applied.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/* The attack-jump gate refuses players whose cast blocks actions. */
@Pseudo
@Mixin(targets = "com.er.combat.AttackJumpGate", remap = false)
public abstract class IronArmamentsJumpMixin {
    @Inject(method = "allowed", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void spellcraft$castBeforeJump(LivingEntityPatch<?> patch, CallbackInfoReturnable<Boolean> ci) {
        if (patch != null && patch.getOriginal() instanceof Player p && IronCastingAnimations.blocksActions(p)) ci.setReturnValue(false);
    }
}
