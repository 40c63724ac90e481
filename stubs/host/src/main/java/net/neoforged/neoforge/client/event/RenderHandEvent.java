// Stand-in for NeoForge's RenderHandEvent (the game isn't available here): drawing is inert, cancelling is observable.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final float partialTick;

    public RenderHandEvent(float partialTick) { this.partialTick = partialTick; }

    public float getPartialTick() { return partialTick; }
}
