/*
 * An empty client-to-server request asking the server to flip the sender's casting mode. Because
 * it has no fields, encode writes nothing and decode just makes a fresh instance; the packet's
 * arrival is the whole message. The server handler toggles the mode through CastingMode.toggle on
 * the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.spell.CastingMode;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server request to flip casting mode. */
public final class CastingModePacket implements CustomPacketPayload {
    public static final Type<CastingModePacket> TYPE = new Type<>(SpellNetwork.id("casting_mode_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CastingModePacket> STREAM_CODEC = StreamCodec.of((buffer, message) -> encode(message, buffer), CastingModePacket::decode);

    @Override public Type<CastingModePacket> type() { return TYPE; }

    public CastingModePacket() {}

    public static void send() {
        SpellNetwork.sendToServer(new CastingModePacket());
    }

    /**
     * Writes zero bytes; the packet type alone identifies the request.
     */
    public static void encode(CastingModePacket message, FriendlyByteBuf buffer) {}

    public static CastingModePacket decode(FriendlyByteBuf buffer) {
        return new CastingModePacket();
    }

    /**
     * Runs on the server thread and ignores senders that are not server players, so only a
     * connected player's mode is toggled.
     */
    public static void handle(CastingModePacket message, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.player() instanceof ServerPlayer p ? p : null;
            if (player != null) {
                CastingMode.toggle(player);
            }
        });
    }
}
