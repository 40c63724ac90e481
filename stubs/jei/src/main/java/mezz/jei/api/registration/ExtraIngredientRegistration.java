// Stand-in for JEI's extra-ingredient registry (the add-on isn't available here): keeps the stacks plugins add.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ExtraIngredientRegistration implements IExtraIngredientRegistration {
    private final List<ItemStack> stacks = new ArrayList<>();

    @Override
    public void addExtraItemStacks(List<ItemStack> added) {
        for (ItemStack stack : added) stacks.add(stack.copy());
    }

    public List<ItemStack> stacks() {
        return List.copyOf(stacks);
    }
}
