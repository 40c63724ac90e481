// Stand-in for NeoForge's PayloadRegistrar (the game isn't available here): records codec + handler per payload
// type and direction, for PacketDistributor's loopback.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Host-internal: one registered payload type. */
    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new HashMap<>(), TO_SERVER = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    /**
     * Returns this same registrar unchanged, so nothing is marked optional; NeoForge's optional()
     * gives a registrar whose payloads the other side may lack.
     */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, new Registration<>(codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, new Registration<>(codec, handler));
    }

    private PayloadRegistrar add(Map<CustomPacketPayload.Type<?>, Registration<?>> side, CustomPacketPayload.Type<?> type, Registration<?> registration) {
        synchronized (side) {
            if (side.putIfAbsent(type, registration) != null) throw new IllegalStateException("Payload registered twice: " + type + " (protocol " + version + ")");
        }
        return this;
    }

    /** Host-internal: the registration of a payload type for a direction, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Registration<T> find(CustomPacketPayload.Type<T> type, boolean toServer) {
        Map<CustomPacketPayload.Type<?>, Registration<?>> side = toServer ? TO_SERVER : TO_CLIENT;
        synchronized (side) { return (Registration<T>) side.get(type); }
    }
}
