// Stand-in for FML's ParallelDispatchEvent (the game isn't available here): setup work queued for the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(() -> { work.run(); done.complete(null); });
        return done;
    }

    /** Host-internal: the launcher runs the queued work, in order, after posting the event. */
    public void runQueuedWork() {
        for (int i = 0; i < queued.size(); i++) queued.get(i).run();
        queued.clear();
    }
}
