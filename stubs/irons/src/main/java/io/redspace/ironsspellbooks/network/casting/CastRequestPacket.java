// Stand-in for Iron's Spellbooks' cast-key request (the add-on isn't available here): the client asks the server to cast.
package io.redspace.ironsspellbooks.network.casting;

import io.redspace.ironsspellbooks.api.util.Utils;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CastRequestPacket() implements CustomPacketPayload {
    public static final Type<CastRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast_request"));
    public static final StreamCodec<FriendlyByteBuf, CastRequestPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {}, buf -> new CastRequestPacket());

    public static void handle(CastRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) Utils.serverSideInitiateCast(player);
        });
    }

    @Override
    public Type<CastRequestPacket> type() {
        return TYPE;
    }
}
