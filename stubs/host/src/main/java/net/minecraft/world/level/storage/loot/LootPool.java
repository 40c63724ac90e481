// Stand-in for Minecraft's LootPool (the game isn't available here): a named pool of weighted entries, its rolls and
// conditions; kept readable for the launcher, and rollable.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolSingletonContainer> entries;

    private LootPool(Builder b) {
        name = b.name; rolls = b.rolls; conditions = List.copyOf(b.conditions);
        entries = b.entries.stream().map(LootPoolSingletonContainer.Builder::build).toList();
    }

    public static Builder lootPool() { return new Builder(); }

    public String getName() { return name; }
    public NumberProvider getRolls() { return rolls; }
    public List<LootItemCondition> getConditions() { return conditions; }
    public List<LootPoolSingletonContainer> getEntries() { return entries; }

    /** If every condition passes, rolls times one entry chosen by weight. */
    public void addRandomItems(List<ItemStack> out, RandomSource random) {
        // Conditions here see only the random source, where Minecraft's test a whole loot context.
        for (LootItemCondition c : conditions) if (!c.test(random)) return;
        // No bonus rolls, luck or pool functions enter the draw here, though Minecraft's pools
        // apply all three.
        int total = entries.stream().mapToInt(LootPoolSingletonContainer::getWeight).sum();
        for (int n = rolls.getInt(random); n > 0 && total > 0; n--) {
            int pick = random.nextInt(total);
            for (LootPoolSingletonContainer e : entries) {
                if ((pick -= e.getWeight()) < 0) { out.add(e.createItemStack()); break; }
            }
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.exactly(1);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolSingletonContainer.Builder<?>> entries = new ArrayList<>();

        public Builder name(String name) { this.name = name; return this; }
        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }
        public Builder add(LootPoolSingletonContainer.Builder<?> entry) { entries.add(entry); return this; }
        public LootPool build() { return new LootPool(this); }
    }
}
