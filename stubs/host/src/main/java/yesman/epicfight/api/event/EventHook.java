// Stand-in for Epic Fight's event hooks (Epic Fight isn't available here): a typed hook with global listeners
// (registerEvent(listener, id)); per-player listeners live in each patch's PlayerEventListener.
package yesman.epicfight.api.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class EventHook<E> {
    private final String name;
    private final Map<String, Consumer<? super E>> listeners = new LinkedHashMap<>();

    public EventHook(String name) { this.name = name; }

    /** A listener registered again under the same id replaces the earlier one. */
    public void registerEvent(Consumer<? super E> listener, String id) { listeners.put(id, listener); }

    /** Host: calls every global listener in registration order and returns the event. */
    public E post(E event) {
        for (Consumer<? super E> l : listeners.values()) l.accept(event);
        return event;
    }

    @Override public String toString() { return name; }
}
