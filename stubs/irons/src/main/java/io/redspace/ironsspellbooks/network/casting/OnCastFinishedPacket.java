// Stand-in for Iron's Spellbooks' cast-finished packet (the add-on isn't available here): tells clients an entity's cast ended.
package io.redspace.ironsspellbooks.network.casting;

import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OnCastFinishedPacket(UUID castingEntityId, String spellId, boolean cancelled) implements CustomPacketPayload {
    public static final Type<OnCastFinishedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "on_cast_finished"));
    public static final StreamCodec<FriendlyByteBuf, OnCastFinishedPacket> STREAM_CODEC =
            StreamCodec.of(OnCastFinishedPacket::write, OnCastFinishedPacket::read);

    private static void write(FriendlyByteBuf buf, OnCastFinishedPacket packet) {
        buf.writeUUID(packet.castingEntityId).writeUtf(packet.spellId).writeBoolean(packet.cancelled);
    }

    private static OnCastFinishedPacket read(FriendlyByteBuf buf) {
        return new OnCastFinishedPacket(buf.readUUID(), buf.readUtf(), buf.readBoolean());
    }

    public static void handle(OnCastFinishedPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientSpellCastHelper.handleClientBoundOnCastFinished(
                packet.castingEntityId, packet.spellId, packet.cancelled));
    }

    @Override
    public Type<OnCastFinishedPacket> type() {
        return TYPE;
    }
}
