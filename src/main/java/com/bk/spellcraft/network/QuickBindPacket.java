/*
 * Asks the server to bind a spell to one of the player's quick-cast slots. The client sends a slot
 * number and a spell id. encode writes the slot as one byte and the id as a string capped at 64
 * characters. handle then forwards both to SpellControl.quickBind for the sending ServerPlayer,
 * without resolving the id here.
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

/** Client→server: bind a spell to a quick-cast slot. */
public final class QuickBindPacket implements CustomPacketPayload {
    public static final Type<QuickBindPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "quick_bind_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuickBindPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(msg, buf),
            buf -> decode(buf));

    private final int slot;
    private final String spellId;

    @Override
    public Type<QuickBindPacket> type() {
        return TYPE;
    }

    public QuickBindPacket(int slot, String spellId) {
        this.slot = slot;
        this.spellId = spellId;
    }

    public static void send(int slot, String spellId) {
        SpellNetwork.sendToServer(new QuickBindPacket(slot, spellId));
    }

    public static void encode(QuickBindPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.slot);
        // The 64-character limit applies at both ends: a longer id fails to encode here, and
        // decode rejects one that exceeds it.
        buf.writeUtf(msg.spellId, 64);
    }

    public static QuickBindPacket decode(FriendlyByteBuf buf) {
        // The slot comes back as a signed byte, so a slot written as 130 reads as -126; the byte
        // is read before the string to match encode.
        return new QuickBindPacket(buf.readByte(), buf.readUtf(64));
    }

    public static void handle(QuickBindPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender != null) {
                SpellControl.quickBind(sender, msg.slot, msg.spellId);
            }
        });
    }
}
