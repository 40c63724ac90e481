package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceLocomotion;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Body facing for players in a planted cast. */
final class PlantedCastFacing {
    private PlantedCastFacing() {}

    static boolean active(LivingEntityPatch<?> patch) {
        // The state value is unboxed from Boolean. Non-player patches never count as planted.
        return patch instanceof PlayerPatch
                && (Boolean) patch.getEntityState().getState(SourceLocomotion.PLANTED_CAST);
    }

    /** Turns the body and the model to the same yaw. */
    static void turn(Player player, PlayerPatch<?> patch, float yaw) {
        player.yBodyRot = yaw;
        // Setting both together keeps the body and the rendered model at the same yaw.
        patch.setModelYRot(yaw, false);
    }
}
