// Stand-in for NeoForge's PacketDistributor (the game isn't available here): a loopback between the integrated
// server and the client in one JVM. A payload is encoded through its registered StreamCodec when sent, and
// decoded and handed to the other side's handler when the host calls flush().
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketDistributor.class);
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Player sender = Minecraft.getInstance().player;
        if (sender == null) throw new IllegalStateException("No client player to send " + payload.type() + " from");
        UUID id = sender.getUUID();
        send(payload, true, () -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.getUUID().equals(id)) return p;
            return null;
        });
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        UUID id = player.getUUID();
        send(payload, false, () -> {
            Player local = Minecraft.getInstance().player;
            return local != null && local.getUUID().equals(id) ? local : null;
        });
    }

    /** The players tracking an entity: every player in its server level but itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Cannot send clientbound payloads from the client");
        for (ServerPlayer p : level.players()) if (p != entity) sendToPlayer(p, payload);
    }

    private static <T extends CustomPacketPayload> void send(CustomPacketPayload payload, boolean toServer, Supplier<Player> receiver) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> reg = PayloadRegistrar.find(type, toServer);
        if (reg == null) throw new IllegalStateException("Payload " + type + " is not registered to be sent " + (toServer ? "to the server" : "to clients"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        @SuppressWarnings("unchecked") T typed = (T) payload;
        reg.codec().encode(buf, typed);
        synchronized (QUEUE) {
            // Delivery waits in this queue until flush() runs instead of going out over a
            // connection as in the game, and the receiving player is looked up and the buffer
            // decoded only then.
            QUEUE.add(() -> {
                Player player = receiver.get();
                if (player != null) reg.handler().handle(reg.codec().decode(buf), new Context(player));
            });
        }
    }

    /** Host-internal: delivers every queued payload, including those sent while delivering, until none is left. */
    public static void flush() {
        while (true) {
            Runnable next;
            synchronized (QUEUE) { next = QUEUE.poll(); }
            if (next == null) return;
            next.run();
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                // Runs the work at once on whatever thread called flush(); NeoForge's context
                // instead hands it to that side's main thread.
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a payload's main-thread work", e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
