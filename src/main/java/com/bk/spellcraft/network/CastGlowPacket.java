/*
 * Carries a caster's cast glow (entity id, school, duration in ticks, charge heat) from the server
 * to clients. Either send method builds the packet from the caster's id and broadcasts it to the
 * caster and every client tracking it. The codec runs encode and decode in one fixed field order,
 * and handle passes the decoded values to CastGlowClient.show on the client's main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.CastGlowClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: shows a caster's cast glow on tracking clients and the caster itself. */
public final class CastGlowPacket implements CustomPacketPayload {
    public static final Type<CastGlowPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "cast_glow_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CastGlowPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), CastGlowPacket::decode);

    @Override public Type<CastGlowPacket> type() { return TYPE; }

    private final int entityId;
    /**
     * Sent as a single signed byte, so it only round-trips in -128..127; for example 200 decodes
     * as -56.
     */
    private final int school;
    /**
     * Sent as a signed short, so values above 32767 come back negative.
     */
    private final int ticks;
    /**
     * Also a single signed byte on the wire, with the same -128..127 round-trip range as school.
     */
    private final int heat;

    public CastGlowPacket(int entityId, int school, int ticks, int heat) {
        this.entityId = entityId; this.school = school; this.ticks = ticks; this.heat = heat;
    }

    public static void send(ServerPlayer player, int school, int ticks, int heat) {
        SpellNetwork.sendToTrackingAndSelf(player, new CastGlowPacket(player.getId(), school, ticks, heat));
    }

    /**
     * Same broadcast as send, but takes any LivingEntity, so non-player casters can show the glow
     * too.
     */
    public static void sendNpc(LivingEntity player, int school, int ticks, int heat) {
        SpellNetwork.sendToTrackingAndSelf(player, new CastGlowPacket(player.getId(), school, ticks, heat));
    }

    /**
     * Writes id, school, ticks, heat in that order; decode must read them in exactly this order
     * and width.
     */
    public static void encode(CastGlowPacket msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.entityId);
        buf.writeByte(msg.school);
        buf.writeShort(msg.ticks);
        // Charge heat byte.
        buf.writeByte(msg.heat);
    }

    public static CastGlowPacket decode(FriendlyByteBuf buf) {
        return new CastGlowPacket(buf.readVarInt(), buf.readByte(), buf.readShort(), buf.readByte());
    }

    /**
     * enqueueWork moves the call off the network thread onto the main client thread before it
     * touches client state.
     */
    public static void handle(CastGlowPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> CastGlowClient.show(msg.entityId, msg.school, msg.ticks, msg.heat));
    }
}
