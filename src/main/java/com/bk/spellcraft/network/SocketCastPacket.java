/*
 * Reports a press or release of a staff socket's cast key to the server. The socket index travels
 * as one byte and the pressed flag as a boolean. handle forwards both to StaffCasting.input for
 * the sending ServerPlayer, and enqueueWork puts that call on the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.staff.StaffCasting;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: a staff socket's cast key was pressed/released. */
public final class SocketCastPacket implements CustomPacketPayload {
    public static final Type<SocketCastPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "socket_cast_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SocketCastPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(msg, buf),
            buf -> decode(buf));

    /**
     * Written with writeByte, so only the low 8 bits go out, and decode reads them back signed;
     * e.g. socket 255 arrives as -1.
     */
    private final int socket;
    private final boolean pressed;

    @Override
    public Type<SocketCastPacket> type() {
        return TYPE;
    }

    public SocketCastPacket(int socket, boolean pressed) {
        this.socket = socket;
        this.pressed = pressed;
    }

    public static void send(int socket, boolean pressed) {
        SpellNetwork.sendToServer(new SocketCastPacket(socket, pressed));
    }

    /**
     * The field order here must match decode: the byte first, then the boolean.
     */
    public static void encode(SocketCastPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.socket);
        buf.writeBoolean(msg.pressed);
    }

    public static SocketCastPacket decode(FriendlyByteBuf buf) {
        return new SocketCastPacket(buf.readByte(), buf.readBoolean());
    }

    public static void handle(SocketCastPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender != null) {
                // The index is passed on exactly as decoded; nothing in this class checks its
                // range.
                StaffCasting.input(sender, msg.socket, msg.pressed);
            }
        });
    }
}
