/*
 * Asks the server to add a spell to, or remove it from, the player's active slots. The payload is
 * a boolean choosing the action, followed by the spell id. handle resolves the id through
 * Spells.byId and then calls SpellControl.slot or SpellControl.unslot for the sending ServerPlayer
 * on the main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.spell.SpellControl;
import com.bk.spellcraft.spell.Spells;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: slot/unslot a spell. */
public final class SlotPacket implements CustomPacketPayload {
    public static final Type<SlotPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "slot_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SlotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(msg, buf),
            buf -> decode(buf));

    /**
     * True to slot the spell and false to unslot it; the name refers to the action, not to a slot
     * index.
     */
    private final boolean slot;
    private final String spellId;

    @Override
    public Type<SlotPacket> type() {
        return TYPE;
    }

    public SlotPacket(boolean slot, String spellId) {
        this.slot = slot;
        this.spellId = spellId;
    }

    public static void send(boolean slot, String spellId) {
        SpellNetwork.sendToServer(new SlotPacket(slot, spellId));
    }

    public static void encode(SlotPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.slot);
        buf.writeUtf(msg.spellId);
    }

    public static SlotPacket decode(FriendlyByteBuf buf) {
        return new SlotPacket(buf.readBoolean(), buf.readUtf());
    }

    public static void handle(SlotPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            Spell spell = Spells.byId(msg.spellId);
            // A non-player context, or an id that Spells.byId resolves to null, drops the request
            // before either branch runs, so neither SpellControl method receives a null spell.
            if (sender == null || spell == null) {
                return;
            }
            if (msg.slot) {
                SpellControl.slot(sender, spell);
            } else {
                SpellControl.unslot(sender, spell);
            }
        });
    }
}
