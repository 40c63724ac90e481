// Stand-in for Iron's Spellbooks' SyncManaPacket (the add-on isn't available here): carries a player's mana to their client.
package io.redspace.ironsspellbooks.network;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncManaPacket implements CustomPacketPayload {
    public static final Type<SyncManaPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "sync_mana"));
    public static final StreamCodec<FriendlyByteBuf, SyncManaPacket> STREAM_CODEC =
            StreamCodec.of(SyncManaPacket::write, SyncManaPacket::new);

    private final float mana;

    public SyncManaPacket(MagicData data) {
        this.mana = data.getMana();
    }

    public SyncManaPacket(FriendlyByteBuf buf) {
        this.mana = buf.readFloat();
    }

    private static void write(FriendlyByteBuf buf, SyncManaPacket packet) {
        buf.writeFloat(packet.mana);
    }

    public static void handle(SyncManaPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientMagicData.setPlayerMana(packet.mana));
    }

    @Override
    public Type<SyncManaPacket> type() {
        return TYPE;
    }
}
