/*
 * Redirects the first isCasting call inside MagicManager's per-player tick lambda to
 * IronCastingAnimations.allowNativeTick, so Iron advances a cast only on ticks where that returns
 * true.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/* Iron's server cast clock advances a player's cast only on ticks spellcraft's animation clock allows. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.capabilities.magic.MagicManager", remap = false)
public abstract class IronCastClockMixin {
    /**
     * The per-player tick lambda opens its cast step with the first isCasting read; answering
     * false there skips that step for this tick, and the later read keeps Iron's own answer.
     * IronCastingAnimations turns its clock on only when this handler's name is on MagicManager.
     */
    @Redirect(method = "lambda$tick$0(ZLnet/minecraft/world/entity/player/Player;)V", at = @At(value = "INVOKE",
        target = "Lio/redspace/ironsspellbooks/api/magic/MagicData;isCasting()Z", ordinal = 0),
        require = 1, remap = false)
    private boolean bks_spellcraft$animationClock(@Coerce Object data, boolean doManaRegen, Player player) {
        // @Coerce types Iron's MagicData as Object, so this class needs no Iron types to compile;
        // doManaRegen and player are the lambda's own arguments, and only player is passed on.
        return IronCastingAnimations.allowNativeTick(data, player);
    }
}
