package com.bk.spellcraft.spell;

import com.bk.spellcraft.client.CastGlowClient;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Client side: turns the model of every casting player toward their view each tick,
 * and releases the model rotation once the cast stops.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class CastTurn {
    private CastTurn() {
    }

    public static final float FREE_TURN = 0.3F;

    /**
     * Ids of players whose model rotation was held on the previous tick.
     */
    private static final Set<Integer> HELD = new HashSet<>();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level there is nothing to release, so the held set is just forgotten.
            HELD.clear();
            return;
        }

        Set<Integer> still = new HashSet<>();
        for (Player player : mc.level.players()) {
            PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
            if (patch == null) {
                continue;
            }

            boolean lit = CastGlowClient.castingOf(player) != 0;

            // Planted casts face the aim: the camera for the local player, the head for others.
            if (PlantedCastFacing.active(patch)) {
                // The local player's own rotation is the camera; for others the head stands for
                // the aim.
                float yaw = player == mc.player ? player.getYRot() : player.getYHeadRot();
                PlantedCastFacing.turn(player, patch, yaw);
                still.add(player.getId());
                continue;
            }

            // Never turn the body while the entity state locks turning.
            if (!lit || patch.getEntityState().turningLocked()) {
                continue;
            }

            patch.setModelYRot(player.getYRot(), false);
            still.add(player.getId());
        }

        // Release the model rotation of players that stopped casting this tick.
        for (Integer id : HELD) {
            // Only players still present in the level are released; ids that left are just
            // dropped.
            if (!still.contains(id) && mc.level.getEntity(id) instanceof Player player) {
                PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
                // While the state locks turning, the id is kept so the release is retried once
                // the lock ends.
                if (patch != null && !patch.getEntityState().turningLocked()) {
                    patch.disableModelYRot(false);
                } else if (patch != null) {
                    still.add(id);
                }
            }
        }

        // The set is swapped only after the release pass, since that pass compares against last
        // tick's set.
        HELD.clear();
        HELD.addAll(still);
    }
}
