// Stand-in for Epic Fight's WeaponCapabilityPresetRegistryEvent (Epic Fight isn't available here): listeners put
// preset builders (item -> capability builder) by preset id.
package yesman.epicfight.api.event.types.registry;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class WeaponCapabilityPresetRegistryEvent {
    private final Map<ResourceLocation, Function<Item, ? extends CapabilityItem.Builder>> typeEntry;

    public WeaponCapabilityPresetRegistryEvent(Map<ResourceLocation, Function<Item, ? extends CapabilityItem.Builder>> typeEntry) {
        this.typeEntry = typeEntry;
    }

    public Map<ResourceLocation, Function<Item, ? extends CapabilityItem.Builder>> getTypeEntry() { return typeEntry; }
}
