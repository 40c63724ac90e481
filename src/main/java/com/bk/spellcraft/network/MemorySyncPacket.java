/*
 * Mirrors a player's spell memory from server to client: learned spell names, the memory slots,
 * the selected index, the capacity and the quick-slot bank. encode writes three string lists and
 * two varints in one fixed order, and decode rebuilds them in that same order. The server builds a
 * packet and sends it only to that player, and the client hands the whole packet to
 * ClientSpellState.accept on its main thread.
 */
package com.bk.spellcraft.network;

import com.bk.spellcraft.client.ClientSpellState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client mirror of the player's spell memory. */
public final class MemorySyncPacket implements CustomPacketPayload {
    public static final Type<MemorySyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "memory_sync_packet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MemorySyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(msg, buf), MemorySyncPacket::decode);
    @Override public Type<MemorySyncPacket> type() { return TYPE; }

    /**
     * The fields are public, so ClientSpellState can read them directly from the decoded packet.
     */
    public final List<String> learned;
    public final List<String> slots;
    public final int selected;
    public final int capacity;
    /** The quick-slot bank. */
    public final List<String> quick;

    /**
     * Keeps the given list references as passed, with no defensive copy.
     */
    public MemorySyncPacket(List<String> learned, List<String> slots, int selected, int capacity, List<String> quick) {
        this.learned = learned;
        this.slots = slots;
        this.selected = selected;
        this.capacity = capacity;
        this.quick = quick;
    }

    /**
     * A player without a connection receives nothing, so the sync is silently skipped.
     */
    public static void send(ServerPlayer player, MemorySyncPacket packet) {
        if (player.connection == null) {
            return;
        }
        SpellNetwork.sendToPlayer(player, packet);
    }

    /**
     * selected and capacity go between the slot list and the quick list; decode depends on this
     * exact order.
     */
    public static void encode(MemorySyncPacket msg, FriendlyByteBuf buf) {
        writeStrings(buf, msg.learned);
        writeStrings(buf, msg.slots);
        buf.writeVarInt(msg.selected);
        buf.writeVarInt(msg.capacity);
        writeStrings(buf, msg.quick);
    }

    public static MemorySyncPacket decode(FriendlyByteBuf buf) {
        List<String> learned = readStrings(buf);
        List<String> slots = readStrings(buf);
        int selected = buf.readVarInt();
        int capacity = buf.readVarInt();
        // quick is read last, after selected and capacity, matching its position in encode.
        return new MemorySyncPacket(learned, slots, selected, capacity, readStrings(buf));
    }

    public static void handle(MemorySyncPacket msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientSpellState.accept(msg));
    }

    /**
     * Writes a varint count followed by each string; an empty list is just a count of 0.
     */
    private static void writeStrings(FriendlyByteBuf buf, List<String> values) {
        buf.writeVarInt(values.size());
        for (String value : values) {
            buf.writeUtf(value);
        }
    }

    private static List<String> readStrings(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The count read from the wire sizes the list up front, then exactly that many strings are
        // read.
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(buf.readUtf());
        }
        return values;
    }
}
