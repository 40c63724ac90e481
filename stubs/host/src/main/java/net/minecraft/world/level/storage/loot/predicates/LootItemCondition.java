// Stand-in for Minecraft's LootItemCondition (the game isn't available here): a test a roll must pass.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

public interface LootItemCondition {
    /**
     * Sees only randomness, not Minecraft's loot context.
     */
    boolean test(RandomSource random);

    interface Builder {
        LootItemCondition build();
    }
}
