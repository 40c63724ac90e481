// Stand-in for NeoForge's RegisterColorHandlersEvent (the game isn't available here): records item tints.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** The game's ItemColor (client.color.item): the tint of a stack's layer. */
    @FunctionalInterface
    public interface ItemColor {
        int getColor(ItemStack stack, int tintIndex);
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            // Keys are the ItemLike exactly as passed, whereas the game's ItemColors maps each
            // entry through asItem(), so here a block and its item are separate entries.
            for (ItemLike item : items) colors.put(item, color);
        }

        /** Host-internal: the tint registered per item. */
        public Map<ItemLike, ItemColor> getColors() { return colors; }
    }
}
