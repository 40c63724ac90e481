// Stand-in for NeoForge's ClientTickEvent (the game isn't available here): posted by the host each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {}
}
