/*
 * Cancels LivingEntity.jumpFromGround at its head when the entity is a Player and
 * IronCastingAnimations.blocksActions is true for it. Other living entities, and players who are
 * not blocked, jump normally.
 */
package com.bk.spellcraft.mixin;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* Players cannot jump while a cast blocks their actions. */
@Mixin(LivingEntity.class)
public abstract class IronCastJumpMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void spellcraft$castBeforeJump(CallbackInfo ci) {
        if ((Object) this instanceof Player p && IronCastingAnimations.blocksActions(p)) ci.cancel();
    }
}
