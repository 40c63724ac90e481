// Stand-in for NeoForge's IPayloadContext (the game isn't available here): the receiving side of a payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the LocalPlayer on the client, the sender's ServerPlayer on the server. */
    Player player();

    /** Runs the work on the main thread; here the handler already is on it, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
