// Stand-in for Minecraft's LootItemFunction (the game isn't available here): changes a rolled stack.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.UnaryOperator;
import net.minecraft.world.item.ItemStack;

/**
 * Takes no loot context, unlike Minecraft's two-argument function.
 */
public interface LootItemFunction extends UnaryOperator<ItemStack> {
    interface Builder {
        LootItemFunction build();
    }
}
