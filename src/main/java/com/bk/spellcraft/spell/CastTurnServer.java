package com.bk.spellcraft.spell;

import com.bk.spellcraft.staff.CastGlow;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * The server half of {@link CastTurn}: while a player casts, the body and head rotation
 * follow the player's view, so other viewers see the caster facing the aim.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastTurnServer {
    private CastTurnServer() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        float yaw = player.getYRot();

        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        // Planted facing applies even without the casting glow.
        if (PlantedCastFacing.active(patch)) {
            PlantedCastFacing.turn(player, patch, yaw);
        } else {
            if (!CastGlow.casting(player)) {
                return;
            }
            // The body only follows when the entity state does not lock turning.
            if (patch == null || !patch.getEntityState().turningLocked()) {
                player.yBodyRot = yaw;
            }
        }
        // The head follows the view in both branches, even when body turning is locked.
        player.yHeadRot = yaw;
    }
}
