/*
 * Tells clients which charge motion clip an actor should play and the deadline it runs until. send
 * broadcasts to the actor and its trackers, while sendTo targets one observer, for example one who
 * needs the current motion. Each packet carries both the entity's network id and its UUID, and the
 * client passes the whole record to ClientChargeMotion.accept on the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.ClientChargeMotion;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: names the charge motion clip an actor should play and
 * the deadline it runs to. A visual only, not state.
 */
public record ChargeMotionPacket(int entityId, UUID actor, String clip,
                                 long deadline) implements CustomPacketPayload {
    public static final Type<ChargeMotionPacket> TYPE = new Type<>(SpellNetwork.id("charge_motion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargeMotionPacket> STREAM_CODEC =
            StreamCodec.of((buffer, message) -> encode(message, buffer), ChargeMotionPacket::decode);

    @Override public Type<ChargeMotionPacket> type() { return TYPE; }

    /**
     * Takes a ServerPlayer, so this broadcast path covers player actors only; sendTo also accepts
     * any LivingEntity.
     */
    public static void send(ServerPlayer actor, String clip, long deadline) {
        SpellNetwork.sendToTrackingAndSelf(actor,
                new ChargeMotionPacket(actor.getId(), actor.getUUID(), clip, deadline));
    }

    /** Same motion, sent to a single observer. */
    public static void sendTo(ServerPlayer observer, LivingEntity actor, String clip, long deadline) {
        // Only the observer receives this, so other trackers are not sent a duplicate.
        SpellNetwork.sendToPlayer(observer,
                new ChargeMotionPacket(actor.getId(), actor.getUUID(), clip, deadline));
    }

    public static void encode(ChargeMotionPacket message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.entityId());
        buffer.writeUUID(message.actor());
        // The clip name is capped at 256 characters; decode enforces the same cap, so a longer
        // name fails instead of being truncated.
        buffer.writeUtf(message.clip(), 256);
        buffer.writeLong(message.deadline());
    }

    public static ChargeMotionPacket decode(FriendlyByteBuf buffer) {
        // Reads back in write order: varint id, UUID, string up to 256, then the long deadline.
        return new ChargeMotionPacket(buffer.readVarInt(), buffer.readUUID(), buffer.readUtf(256), buffer.readLong());
    }

    public static void handle(ChargeMotionPacket message, IPayloadContext context) {
        context.enqueueWork(() -> ClientChargeMotion.accept(message));
    }
}
