// Stand-in for Minecraft's LootPoolSingletonContainer (the game isn't available here): a weighted entry giving one stack.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * Entries here have no conditions and no quality, so every entry stays eligible and its weight
 * never shifts with luck, unlike Minecraft.
 */
public abstract class LootPoolSingletonContainer {
    private final int weight;
    private final List<LootItemFunction> functions;

    protected LootPoolSingletonContainer(int weight, List<LootItemFunction> functions) { this.weight = weight; this.functions = List.copyOf(functions); }

    public int getWeight() { return weight; }
    public List<LootItemFunction> getFunctions() { return functions; }
    protected abstract ItemStack createBaseStack();
    /** The entry's stack with every function applied. */
    public ItemStack createItemStack() {
        ItemStack stack = createBaseStack();
        for (LootItemFunction f : functions) stack = f.apply(stack);
        return stack;
    }

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;
        protected final List<LootItemFunction> functions = new ArrayList<>();

        protected abstract T getThis();
        public T setWeight(int weight) { this.weight = weight; return getThis(); }
        public T apply(LootItemFunction.Builder function) { functions.add(function.build()); return getThis(); }
        public abstract LootPoolSingletonContainer build();
    }
}
