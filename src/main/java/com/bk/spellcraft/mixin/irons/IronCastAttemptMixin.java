/*
 * Makes AbstractSpell.attemptInitiateCast return false at its head when IronCastingAnimations.busy
 * is true for the player, so none of the method's own logic runs. Otherwise Iron's attempt
 * proceeds unchanged.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* Iron's cast attempts fail while the player is busy with a spellcraft cast. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.api.spells.AbstractSpell", remap = false)
public abstract class IronCastAttemptMixin {
    /**
     * This hook tests busy, whereas the jump and cancel hooks test blocksActions. The source
     * parameter is coerced to Object and is not used.
     */
    @Inject(method = "attemptInitiateCast", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void spellcraft$keepAttempt(ItemStack item, int level, Level world, Player player, @Coerce Object source,
                                       boolean triggerCooldown, String slot, CallbackInfoReturnable<Boolean> ci) {
        if (IronCastingAnimations.busy(player)) ci.setReturnValue(false);
    }
}
