/*
 * Carries a single direction value from client to server; the server handler collapses it to +1 or
 * -1 before calling SpellControl.cycle for the sending player.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.spell.SpellControl;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server request to step the selected memory slot forward or back.
 * The handler only passes the direction on to SpellControl.cycle.
 */
public final class CyclePacket implements CustomPacketPayload {
    public static final Type<CyclePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "cycle_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CyclePacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(msg, buf), CyclePacket::decode);
    @Override public Type<CyclePacket> type() { return TYPE; }

    /**
     * Only its sign matters once it reaches the server handler.
     */
    private final int direction;

    public CyclePacket(int direction) {
        this.direction = direction;
    }

    /**
     * Called on the client.
     */
    public static void send(int direction) {
        SpellNetwork.sendToServer(new CyclePacket(direction));
    }

    public static void encode(CyclePacket msg, FriendlyByteBuf buf) {
        // The direction is written as one signed byte, so values beyond -128..127 wrap; 200 would
        // arrive as -56.
        buf.writeByte(msg.direction);
    }

    public static CyclePacket decode(FriendlyByteBuf buf) {
        return new CyclePacket(buf.readByte());
    }

    public static void handle(CyclePacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender != null) {
                // Any positive value becomes 1 and zero or negative becomes -1, so 0 steps
                // backward and 5 steps forward just one slot.
                SpellControl.cycle(sender, msg.direction > 0 ? 1 : -1);
            }
        });
    }
}
