/*
 * Makes the EFIS compat SpellAnimationProvider.getAnimation return null for a spell when
 * IronCastingAnimations.ownsEfisMotion says spellcraft owns that spell's motion for the player.
 * @Pseudo together with require = 0 means an absent target class or method does not fail the load.
 * For spells it does not own, the original lookup runs.
 */
package com.bk.spellcraft.mixin.irons;

import com.bk.spellcraft.compat.irons.IronCastingAnimations;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;

/* No EFIS animation is returned for spells whose casting motion spellcraft owns. */
@Pseudo
@Mixin(targets = "com.yukami.efiscompat.data.SpellAnimationProvider", remap = false)
public abstract class EfisAnimationProviderMixin {
    @Inject(method = "getAnimation(Ljava/lang/String;Lcom/yukami/efiscompat/data/SpellAnimationProvider$AnimationType;Lnet/minecraft/world/entity/player/Player;)Lyesman/epicfight/api/animation/AnimationManager$AnimationAccessor;",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void bks_spellcraft$castingMotion(String spell, @Coerce Object stage, Player player,
                                                    CallbackInfoReturnable<AnimationManager.AnimationAccessor<? extends StaticAnimation>> callback) {
        if (IronCastingAnimations.ownsEfisMotion(spell, player)) callback.setReturnValue(null);
    }
}
