/*
 * Broadcasts charge audio for a caster, made of the entity id, a school name and a tick count, to
 * the caster and all clients tracking it. send covers players and sendNpc any LivingEntity, and
 * both build the same record. On the client the decoded values are passed to
 * SpellChargeAudio.accept on the main thread, with the tick count capped at 20 during decoding.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.SpellChargeAudio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: charge audio for a caster's school, broadcast to the
 * caster and every client tracking it, for players and NPCs alike.
 */
public record ChargeSoundPacket(int entityId, String school, int ticks)
        implements CustomPacketPayload {
    public static final Type<ChargeSoundPacket> TYPE = new Type<>(SpellNetwork.id("charge_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargeSoundPacket> STREAM_CODEC =
            StreamCodec.of((buffer, message) -> encode(message, buffer), ChargeSoundPacket::decode);

    @Override public Type<ChargeSoundPacket> type() { return TYPE; }

    public static void send(ServerPlayer player, String school, int ticks) {
        SpellNetwork.sendToTrackingAndSelf(player,
                new ChargeSoundPacket(player.getId(), school, ticks));
    }

    /**
     * Identical to send except it takes any LivingEntity, so NPC casters share the same packet and
     * handler.
     */
    public static void sendNpc(LivingEntity player, String school, int ticks) {
        SpellNetwork.sendToTrackingAndSelf(player,
                new ChargeSoundPacket(player.getId(), school, ticks));
    }

    public static void encode(ChargeSoundPacket message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.entityId());
        // The school name may be at most 16 characters here and in decode; a longer name fails the
        // write.
        buffer.writeUtf(message.school(), 16);
        // Only the low eight bits of ticks are written, so the value fits 0..255 on the wire.
        buffer.writeByte(message.ticks());
    }

    public static ChargeSoundPacket decode(FriendlyByteBuf buffer) {
        // Reading as unsigned keeps 0..255 non-negative, then the cap limits ticks to 20; for
        // example 45 sent arrives as 20, while 12 arrives unchanged.
        return new ChargeSoundPacket(buffer.readVarInt(), buffer.readUtf(16),
                Math.min(20, buffer.readUnsignedByte()));
    }

    public static void handle(ChargeSoundPacket message, IPayloadContext context) {
        context.enqueueWork(() -> SpellChargeAudio.accept(
                message.entityId(), message.school(), message.ticks()));
    }
}
