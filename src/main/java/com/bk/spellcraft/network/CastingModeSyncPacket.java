/*
 * Pushes one player's casting-mode flag from the server to that player's own client, where
 * ClientSpellState records it. The record's single boolean is the whole payload, written and read
 * as one byte. Sending is guarded on the player having a connection, and the client side applies
 * the value on its main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.ClientSpellState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client casting mode state. */
public record CastingModeSyncPacket(boolean enabled) implements CustomPacketPayload {
    public static final Type<CastingModeSyncPacket> TYPE = new Type<>(SpellNetwork.id("casting_mode_sync_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CastingModeSyncPacket> STREAM_CODEC = StreamCodec.of((buffer, message) -> encode(message, buffer), CastingModeSyncPacket::decode);

    @Override public Type<CastingModeSyncPacket> type() { return TYPE; }

    /**
     * Goes only to the given player, not to trackers.
     */
    public static void send(ServerPlayer player, boolean enabled) {
        // Skips the send when the player has no network connection, for example a player object
        // that is not yet or no longer connected.
        if (player.connection != null) {
            SpellNetwork.sendToPlayer(player, new CastingModeSyncPacket(enabled));
        }
    }

    public static void encode(CastingModeSyncPacket message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.enabled());
    }

    public static CastingModeSyncPacket decode(FriendlyByteBuf buffer) {
        return new CastingModeSyncPacket(buffer.readBoolean());
    }

    /**
     * The client state is updated on the main thread via enqueueWork, not on the network thread.
     */
    public static void handle(CastingModeSyncPacket message, IPayloadContext context) {
        context.enqueueWork(() -> ClientSpellState.acceptCastingMode(message.enabled()));
    }
}
