// Stand-in for Epic Fight's per-player event listener (Epic Fight isn't available here): listeners per hook,
// each owned by an IdentifierProvider.
package yesman.epicfight.world.entity.eventlistener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import yesman.epicfight.api.event.EventHook;
import yesman.epicfight.api.event.IdentifierProvider;

public class PlayerEventListener {
    private record Entry(Consumer<Object> listener, IdentifierProvider owner) {}
    private final Map<EventHook<?>, List<Entry>> listeners = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void registerEvent(EventHook<E> hook, Consumer<? super E> listener, IdentifierProvider owner) {
        listeners.computeIfAbsent(hook, h -> new ArrayList<>()).add(new Entry((Consumer<Object>) listener, owner));
    }

    public void removeListenersBelongTo(IdentifierProvider owner) {
        listeners.values().forEach(l -> l.removeIf(e -> e.owner().getId().equals(owner.getId())));
    }

    /** Host: calls this player's listeners of the hook in registration order and returns the event. */
    public <E> E triggerEvent(EventHook<E> hook, E event) {
        for (Entry e : List.copyOf(listeners.getOrDefault(hook, List.of()))) e.listener().accept(event);
        return event;
    }
}
