// Stand-in for Minecraft's SetComponentsFunction (the game isn't available here): sets a data component on the stack.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class SetComponentsFunction {
    private SetComponentsFunction() {}

    public static <T> LootItemFunction.Builder setComponent(DataComponentType<T> type, T value) {
        return () -> stack -> {
            // Sets the component on a copy; Minecraft's function changes the given stack itself.
            ItemStack s = stack.copy();
            s.set(type, value);
            return s;
        };
    }
}
