// Stand-in for Armaments' ChargeClips (the add-on isn't available here): whether an entity is holding a heavy charge.
package com.er.combat;

import com.er.gameasset.ErClips;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class ChargeClips {
    private ChargeClips() {
    }

    /** True while the patch plays one of Armaments' charge clips. */
    public static boolean isCharging(LivingEntityPatch<?> patch) {
        if (patch == null) return false;
        AnimationPlayer player = patch.getAnimator().getPlayerFor(null);
        return player != null && !player.isEnd() && player.getRealAnimation() != null
                && ErClips.isCharge(player.getRealAnimation().registryName());
    }
}
