package com.bk.spellcraft.network;

import com.bk.spellcraft.vfx.flight.FlightPacket;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network registration. All payloads share one optional {@link PayloadRegistrar}; the send helpers
 * skip recipients that don't have the payload's channel.
 */
public final class SpellNetwork {
    /** Network protocol version. */
    private static final String PROTOCOL = "4";

    private SpellNetwork() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(SpellNetwork::onRegisterPayloads);
    }

    /**
     * Every payload used with the helpers below must be registered here. playToClient versus
     * playToServer must match the side that sends it, or the peer has no handler for it.
     */
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // optional(): missing peer is fine (no channel registered). Direction is enforced per type.
        PayloadRegistrar registrar = event.registrar(PROTOCOL).optional();

        // Server→client
        registrar.playToClient(ChargeMotionPacket.TYPE, ChargeMotionPacket.STREAM_CODEC,
                (msg, context) -> ChargeMotionPacket.handle((ChargeMotionPacket) msg, context));
        registrar.playToClient(ChargeSoundPacket.TYPE, ChargeSoundPacket.STREAM_CODEC,
                (msg, context) -> ChargeSoundPacket.handle((ChargeSoundPacket) msg, context));
        registrar.playToClient(CastingModeSyncPacket.TYPE, CastingModeSyncPacket.STREAM_CODEC,
                (msg, context) -> CastingModeSyncPacket.handle((CastingModeSyncPacket) msg, context));
        registrar.playToClient(CastGlowPacket.TYPE, CastGlowPacket.STREAM_CODEC,
                (msg, context) -> CastGlowPacket.handle((CastGlowPacket) msg, context));
        registrar.playToClient(ConjurePacket.TYPE, ConjurePacket.STREAM_CODEC,
                (msg, context) -> ConjurePacket.handle((ConjurePacket) msg, context));
        registrar.playToClient(MemorySyncPacket.TYPE, MemorySyncPacket.STREAM_CODEC,
                (msg, context) -> MemorySyncPacket.handle((MemorySyncPacket) msg, context));
        registrar.playToClient(OwnManaSyncPacket.TYPE, OwnManaSyncPacket.STREAM_CODEC,
                (msg, context) -> OwnManaSyncPacket.handle((OwnManaSyncPacket) msg, context));
        registrar.playToClient(FlightPacket.TYPE, FlightPacket.STREAM_CODEC,
                (msg, context) -> FlightPacket.handle((FlightPacket) msg, context));

        // Client→server
        registrar.playToServer(CastingModePacket.TYPE, CastingModePacket.STREAM_CODEC,
                (msg, context) -> CastingModePacket.handle((CastingModePacket) msg, context));
        registrar.playToServer(CastPacket.TYPE, CastPacket.STREAM_CODEC,
                (msg, context) -> CastPacket.handle((CastPacket) msg, context));
        registrar.playToServer(CyclePacket.TYPE, CyclePacket.STREAM_CODEC,
                (msg, context) -> CyclePacket.handle((CyclePacket) msg, context));
        registrar.playToServer(ModifierPacket.TYPE, ModifierPacket.STREAM_CODEC,
                (msg, context) -> ModifierPacket.handle((ModifierPacket) msg, context));
        registrar.playToServer(MoveSlotPacket.TYPE, MoveSlotPacket.STREAM_CODEC,
                (msg, context) -> MoveSlotPacket.handle((MoveSlotPacket) msg, context));
        registrar.playToServer(QuickBindPacket.TYPE, QuickBindPacket.STREAM_CODEC,
                (msg, context) -> QuickBindPacket.handle((QuickBindPacket) msg, context));
        registrar.playToServer(QuickCastPacket.TYPE, QuickCastPacket.STREAM_CODEC,
                (msg, context) -> QuickCastPacket.handle((QuickCastPacket) msg, context));
        registrar.playToServer(SlotPacket.TYPE, SlotPacket.STREAM_CODEC,
                (msg, context) -> SlotPacket.handle((SlotPacket) msg, context));
        registrar.playToServer(SocketCastPacket.TYPE, SocketCastPacket.STREAM_CODEC,
                (msg, context) -> SocketCastPacket.handle((SocketCastPacket) msg, context));
    }

    /** Builds an id in the mod's namespace. */
    public static ResourceLocation id(String path) {
        // Uses the same namespace literal as every payload TYPE, so ids built here share that
        // namespace.
        return ResourceLocation.fromNamespaceAndPath("bks_spellcraft", path);
    }

    /**
     * True if the player is a real (non-fake) player with a connection that has the channel for
     * {@code type}.
     */
    public static boolean canReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // FakePlayers have no client behind them. A null connection means no client to send to
        // either.
        return player != null && !(player instanceof FakePlayer)
                && player.connection != null && player.connection.hasChannel(type);
    }

    /** Send {@code payload} to one player, skipping recipients without the channel. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (canReceive(player, payload.type())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Send {@code payload} to every player tracking {@code entity}, skipping any recipient that
     * doesn't have the channel.
     */
    public static void sendToTracking(Entity entity, CustomPacketPayload payload) {
        // A client-side level has no recipients, so the call does nothing.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Fast path: if every player in the level has the channel, use the built-in broadcast.
        boolean allHave = true;
        // This checks every player in the level, not only the trackers. One player anywhere
        // without the channel forces the per-player path. An empty level leaves allHave true.
        for (ServerPlayer p : level.players()) {
            if (!canReceive(p, payload.type())) {
                allHave = false;
                break;
            }
        }
        if (allHave) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, payload);
            return;
        }
        // Slow path: send individually to each watcher that has the channel.
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayersWatching(entity)) {
            if (canReceive(p, payload.type())) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    /** {@link #sendToTracking} plus the entity itself if it's a player. */
    public static void sendToTrackingAndSelf(Entity entity, CustomPacketPayload payload) {
        sendToTracking(entity, payload);
        // The tracking set does not include the entity itself, so a player gets its own copy here.
        // sendToPlayer still applies the channel check.
        if (entity instanceof ServerPlayer self) {
            sendToPlayer(self, payload);
        }
    }

    /**
     * Send {@code payload} to every player within {@code radius} blocks of {@code at}, regardless of
     * who's tracking a given entity.
     */
    public static void sendNear(ServerLevel level, Vec3 at, double radius, CustomPacketPayload payload) {
        // The squared comparison avoids a square root. Radius 16 gives r2 256, so a player 10
        // blocks away (100) is included and one 17 away (289) is not. A negative radius behaves
        // like its absolute value.
        double r2 = radius * radius;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(at) <= r2) {
                sendToPlayer(p, payload);
            }
        }
    }

    /** Send {@code payload} to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        // Unlike the server-to-client helpers, this does no channel check before sending.
        PacketDistributor.sendToServer(payload);
    }
}
