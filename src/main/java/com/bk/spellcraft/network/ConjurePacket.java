/*
 * Sends a conjured-form display for a caster, with its entity id, form number and duration in
 * ticks, from the server to the caster and every tracking client. The three fields are written in
 * a fixed order and width and read back the same way. On the client, ConjureClient.show receives
 * the values on the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.ConjureClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: shows a conjured form on the caster, sent to the caster
 * and every client tracking it.
 */
public final class ConjurePacket implements CustomPacketPayload {
    public static final Type<ConjurePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "conjure_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConjurePacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), ConjurePacket::decode);

    @Override public Type<ConjurePacket> type() { return TYPE; }

    private final int entityId;
    /**
     * Travels as one signed byte, so only -128..127 round-trips; 130 would arrive as -126.
     */
    private final int form;
    /**
     * Travels as a signed short, so durations above 32767 ticks come back negative.
     */
    private final int ticks;

    public ConjurePacket(int entityId, int form, int ticks) {
        this.entityId = entityId; this.form = form; this.ticks = ticks;
    }

    /**
     * Uses the player's network id, so clients resolve the caster against their own entity list.
     */
    public static void send(ServerPlayer player, int form, int ticks) {
        SpellNetwork.sendToTrackingAndSelf(player, new ConjurePacket(player.getId(), form, ticks));
    }

    /**
     * The order id, form, ticks must stay identical to decode's order.
     */
    public static void encode(ConjurePacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.entityId);
        buf.writeByte(msg.form);
        buf.writeShort(msg.ticks);
    }

    public static ConjurePacket decode(FriendlyByteBuf buf) {
        return new ConjurePacket(buf.readVarInt(), buf.readByte(), buf.readShort());
    }

    /**
     * Display runs on the client main thread through enqueueWork.
     */
    public static void handle(ConjurePacket msg, IPayloadContext context) {
        context.enqueueWork(() -> ConjureClient.show(msg.entityId, msg.form, msg.ticks));
    }
}
