// Stand-in for NeoForge's RegisterKeyMappingsEvent (the game isn't available here): records the mod's key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    /**
     * Only records the mapping; NeoForge's event also appends it to the game options' key
     * mappings.
     */
    public void register(KeyMapping mapping) { mappings.add(mapping); }

    /** Host-internal: the mappings registered, in order. */
    public List<KeyMapping> getMappings() { return mappings; }
}
