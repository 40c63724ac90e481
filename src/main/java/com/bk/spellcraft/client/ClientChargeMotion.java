/*
 * Receives a charge-motion packet on the client and, once its entity id resolves in the loaded
 * level to a living entity with the packet's UUID, hands that actor, clip and deadline to
 * ChargeMotion.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.network.ChargeMotionPacket;
import com.bk.spellcraft.spell.ChargeMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

/** Client end of {@link ChargeMotionPacket}: paces the named actor's charge clip here too. */
public final class ClientChargeMotion {
    private ClientChargeMotion() {}

    public static void accept(ChargeMotionPacket message) {
        // Null while no world is loaded, which the check below turns into an early return.
        ClientLevel level = Minecraft.getInstance().level;
        // Entity ids are reused, so the UUID must confirm the actor. An actor this client doesn't
        // see, or one that isn't living, is ignored.
        if (level == null || !(level.getEntity(message.entityId()) instanceof LivingEntity actor)
                || !actor.getUUID().equals(message.actor())) return;
        ChargeMotion.accept(actor, message.clip(), message.deadline());
    }
}
