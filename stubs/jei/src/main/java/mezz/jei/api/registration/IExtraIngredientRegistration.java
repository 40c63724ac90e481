// Stand-in for JEI's IExtraIngredientRegistration (the add-on isn't available here): only what the mod calls.
package mezz.jei.api.registration;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IExtraIngredientRegistration {
    void addExtraItemStacks(List<ItemStack> stacks);
}
