// Stand-in for Iron's Spellbooks' CancelCastPacket (the add-on isn't available here): a client's request to cancel its cast.
package io.redspace.ironsspellbooks.network.casting;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** handle's work lambda compiles to lambda$handle$0(IPayloadContext, CancelCastPacket), the method the mod's mixin hooks. */
public class CancelCastPacket implements CustomPacketPayload {
    public static final Type<CancelCastPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cancel_cast"));
    public static final StreamCodec<FriendlyByteBuf, CancelCastPacket> STREAM_CODEC =
            StreamCodec.of(CancelCastPacket::write, CancelCastPacket::new);

    /** Whether only a continuous cast may be cancelled (a held key released); otherwise any cast is. */
    private final boolean continuousOnly;

    public CancelCastPacket(boolean continuousOnly) {
        this.continuousOnly = continuousOnly;
    }

    public CancelCastPacket(FriendlyByteBuf buf) {
        this.continuousOnly = buf.readBoolean();
    }

    private static void write(FriendlyByteBuf buf, CancelCastPacket packet) {
        buf.writeBoolean(packet.continuousOnly);
    }

    public static void handle(CancelCastPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            MagicData data = MagicData.getPlayerMagicData(player);
            if (!data.isCasting()) return;
            AbstractSpell spell = SpellRegistry.getSpell(data.getCastingSpellId());
            if (packet.continuousOnly && spell.getCastType() != CastType.CONTINUOUS) return;
            spell.onServerCastComplete(player.level(), data.getCastingSpellLevel(), player, data, true);
        });
    }

    @Override
    public Type<CancelCastPacket> type() {
        return TYPE;
    }
}
