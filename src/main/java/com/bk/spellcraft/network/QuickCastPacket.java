/*
 * Reports a press or release of a quick-cast key to the server. send wraps the slot index and the
 * pressed flag, and encode writes them as one byte and one boolean, in that order. handle passes
 * both to SpellControl.castQuick for the sending ServerPlayer on the main thread, so the server
 * sees both key-down and key-up rather than a single trigger.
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

/** Client→server: a quick-cast key for {@code slot} was pressed/released. */
public final class QuickCastPacket implements CustomPacketPayload {
    public static final Type<QuickCastPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "quick_cast_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuickCastPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(msg, buf),
            buf -> decode(buf));

    private final int slot;
    /**
     * True for key-down and false for key-up, forwarded unchanged to castQuick.
     */
    private final boolean pressed;

    @Override
    public Type<QuickCastPacket> type() {
        return TYPE;
    }

    public QuickCastPacket(int slot, boolean pressed) {
        this.slot = slot;
        this.pressed = pressed;
    }

    public static void send(int slot, boolean pressed) {
        SpellNetwork.sendToServer(new QuickCastPacket(slot, pressed));
    }

    public static void encode(QuickCastPacket msg, FriendlyByteBuf buf) {
        // Only the low 8 bits of slot are written, and decode reads them back signed, so slot
        // numbers outside -128..127 wrap around.
        buf.writeByte(msg.slot);
        buf.writeBoolean(msg.pressed);
    }

    public static QuickCastPacket decode(FriendlyByteBuf buf) {
        return new QuickCastPacket(buf.readByte(), buf.readBoolean());
    }

    public static void handle(QuickCastPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender != null) {
                SpellControl.castQuick(sender, msg.slot, msg.pressed);
            }
        });
    }
}
