package com.bk.spellcraft.spell;

import com.bk.spellcraft.gameasset.SourceLocomotion;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * The server's half of a cast's movement lock: slows the player while a mobile cast
 * runs, using a transient attribute modifier, and stops sprinting during walk-only casts.
 */
@EventBusSubscriber(modid = "bks_spellcraft")
public final class CastMovementServer {
    private CastMovementServer() {
    }

    /**
     * The fixed id lets the tick test for and remove exactly this modifier. Example: speed 0.1
     * becomes 0.065 while the cast runs.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath(
            "bks_spellcraft", "mobile_cast");
    /**
     * ADD_MULTIPLIED_TOTAL, so the slow is 65% of whatever speed the player has.
     */
    private static final AttributeModifier SPEED = new AttributeModifier(SPEED_ID, -0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Zero jump strength, set by the charge ticks of spells that block jumping while charging and
     * lifted here once nothing charges.
     */
    static final AttributeModifier NO_JUMP = new AttributeModifier(ResourceLocation.fromNamespaceAndPath(
            "bks_spellcraft", "charge_jump"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Runs every player tick, so the slow follows the MOBILE_CAST state within one tick. Transient
     * means the modifier is not saved with the player.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // A missing patch counts as not mobile, so any leftover slow is removed.
        boolean mobile = patch != null
                && patch.getEntityState().getState(SourceLocomotion.MOBILE_CAST);
        if (speed != null) {
            // Vanilla throws when a modifier with the same id is added twice, hence the presence
            // check.
            if (mobile && speed.getModifier(SPEED_ID) == null) {
                speed.addTransientModifier(SPEED);
            } else if (!mobile && speed.getModifier(SPEED_ID) != null) {
                speed.removeModifier(SPEED_ID);
            }
        }
        AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null && !ChargeTracker.charging(player)) jump.removeModifier(NO_JUMP.id());
        // A walk-only cast keeps the player from sprinting while it runs.
        if (patch != null && patch.getEntityState().getState(SourceLocomotion.WALK_ONLY)) {
            // Applied again every tick while the state holds.
            player.setSprinting(false);
        }
    }
}
