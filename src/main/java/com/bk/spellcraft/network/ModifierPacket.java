/*
 * Carries the held or released state of the socket modifier key from client to server as a single
 * boolean. The client calls send, the codec writes that boolean through encode and rebuilds it
 * with decode, and handle (registered in SpellNetwork as a play-to-server payload) stores it for
 * the sending player through SocketModifier.set on the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.staff.SocketModifier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: the socket modifier key changed state. */
public final class ModifierPacket implements CustomPacketPayload {
    public static final Type<ModifierPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "modifier_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ModifierPacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(msg, buf), buf -> decode(buf));

    /**
     * True while the key is held; this flag is the whole payload, one byte on the wire.
     */
    private final boolean down;

    @Override
    public Type<ModifierPacket> type() {
        return TYPE;
    }

    public ModifierPacket(boolean down) {
        this.down = down;
    }

    public static void send(boolean down) {
        SpellNetwork.sendToServer(new ModifierPacket(down));
    }

    public static void encode(ModifierPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.down);
    }

    public static ModifierPacket decode(FriendlyByteBuf buf) {
        return new ModifierPacket(buf.readBoolean());
    }

    public static void handle(ModifierPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender is acted on; for any other context player the stored
            // modifier state is left unchanged.
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender != null) {
                SocketModifier.set(sender, msg.down);
            }
        });
    }
}
