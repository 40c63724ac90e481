/*
 * Asks the server to shift one of the player's active spell slots one step earlier or later. The
 * client names the spell by id along with a direction. encode writes the id as a UTF string
 * followed by the direction as one byte. handle resolves the id through Spells and passes the
 * spell to SpellControl.move, with the direction reduced to -1 or +1.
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

/** Client→server: reorder an active slot (±1). */
public final class MoveSlotPacket implements CustomPacketPayload {
    public static final Type<MoveSlotPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "move_slot_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MoveSlotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(msg, buf),
            buf -> decode(buf));

    private final String spellId;
    /**
     * Sent as a single byte, so only its low 8 bits survive, and it is read back signed in the
     * range -128..127.
     */
    private final int direction;

    @Override
    public Type<MoveSlotPacket> type() {
        return TYPE;
    }

    public MoveSlotPacket(String spellId, int direction) {
        this.spellId = spellId;
        this.direction = direction;
    }

    public static void send(String spellId, int direction) {
        SpellNetwork.sendToServer(new MoveSlotPacket(spellId, direction));
    }

    public static void encode(MoveSlotPacket msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.spellId);
        buf.writeByte(msg.direction);
    }

    public static MoveSlotPacket decode(FriendlyByteBuf buf) {
        return new MoveSlotPacket(buf.readUtf(), buf.readByte());
    }

    public static void handle(MoveSlotPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
            Spell spell = Spells.byId(msg.spellId);
            if (sender != null && spell != null) {
                // Only the sign matters: a negative value moves by -1, while zero or any positive
                // value moves by +1; e.g. a direction of 200 arrives as -56 and moves by -1.
                SpellControl.move(sender, spell, msg.direction < 0 ? -1 : 1);
            }
        });
    }
}
