// Stand-in for Iron's Spellbooks' cast-started packet (the add-on isn't available here): tells clients an entity began a cast.
package io.redspace.ironsspellbooks.network.casting;

import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OnCastStartedPacket(UUID castingEntityId, String spellId, int spellLevel) implements CustomPacketPayload {
    public static final Type<OnCastStartedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "on_cast_started"));
    public static final StreamCodec<FriendlyByteBuf, OnCastStartedPacket> STREAM_CODEC =
            StreamCodec.of(OnCastStartedPacket::write, OnCastStartedPacket::read);

    private static void write(FriendlyByteBuf buf, OnCastStartedPacket packet) {
        buf.writeUUID(packet.castingEntityId).writeUtf(packet.spellId).writeInt(packet.spellLevel);
    }

    private static OnCastStartedPacket read(FriendlyByteBuf buf) {
        return new OnCastStartedPacket(buf.readUUID(), buf.readUtf(), buf.readInt());
    }

    public static void handle(OnCastStartedPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientSpellCastHelper.handleClientBoundOnCastStarted(
                packet.castingEntityId, packet.spellId, packet.spellLevel));
    }

    @Override
    public Type<OnCastStartedPacket> type() {
        return TYPE;
    }
}
