/*
 * Tells the server that the cast key went down or up, as a single boolean. On the server the
 * handler resolves the sending player and starts casting the selected spell on press or releases
 * the current cast on release. Only the client calls send; handle runs on the server's main thread
 * through enqueueWork.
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

/** Client to server: cast the selected memory's spell on key press, or release the cast on key release. */
public final class CastPacket implements CustomPacketPayload {
    public static final Type<CastPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "cast_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CastPacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(msg, buf), CastPacket::decode);
    @Override public Type<CastPacket> type() { return TYPE; }

    private final boolean pressed;

    public CastPacket(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Meant to be called once on key press with true and once on release with false, so a held
     * cast can end.
     */
    public static void send(boolean pressed) {
        SpellNetwork.sendToServer(new CastPacket(pressed));
    }

    public static void encode(CastPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.pressed);
    }

    public static CastPacket decode(FriendlyByteBuf buf) {
        return new CastPacket(buf.readBoolean());
    }

    public static void handle(CastPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Anything other than a server player, such as a missing sender, is dropped without
            // effect.
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            if (sender == null) {
                return;
            }
            // true routes to SpellControl.castSelected, false to SpellControl.releaseCast.
            if (msg.pressed) {
                SpellControl.castSelected(sender);
            } else {
                SpellControl.releaseCast(sender);
            }
        });
    }
}
