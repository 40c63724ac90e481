// Stand-in for Minecraft's LootTable (the game isn't available here): a list of pools that can be rolled.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) { pools.add(pool); }
    public List<LootPool> getPools() { return pools; }

    /** What one opening gives: each pool rolled once. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        // No table functions and no splitting of oversized stacks, unlike Minecraft.
        List<ItemStack> out = new ArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out, random);
        return out;
    }
}
