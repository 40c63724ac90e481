/*
 * Pushes a player's current mana total from the server to that player's own client. Server code
 * calls send with the player and the value, and the packet goes out only through
 * SpellNetwork.sendToPlayer and its channel check. The float is written as four bytes, and on
 * arrival handle passes it to ClientSpellState.acceptMana on the client's main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.ClientSpellState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: the viewer's own mana total (for their HUD). */
public final class OwnManaSyncPacket implements CustomPacketPayload {
    public static final Type<OwnManaSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "own_mana_sync_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OwnManaSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(msg, buf), buf -> decode(buf));

    /**
     * The mana value exactly as the server sent it; neither end clamps or checks it.
     */
    public final float mana;

    @Override
    public Type<OwnManaSyncPacket> type() {
        return TYPE;
    }

    public OwnManaSyncPacket(float mana) {
        this.mana = mana;
    }

    public static void send(ServerPlayer player, float mana) {
        // Skip players without a connection; SpellNetwork.canReceive also skips clients
        // that haven't registered our channel.
        if (player.connection == null) return;
        SpellNetwork.sendToPlayer(player, new OwnManaSyncPacket(mana));
    }

    public static void encode(OwnManaSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.mana);
    }

    public static OwnManaSyncPacket decode(FriendlyByteBuf buf) {
        return new OwnManaSyncPacket(buf.readFloat());
    }

    public static void handle(OwnManaSyncPacket msg, IPayloadContext context) {
        // enqueueWork makes the client state change on the main thread rather than on the network
        // thread.
        context.enqueueWork(() -> ClientSpellState.acceptMana(msg.mana));
    }
}
