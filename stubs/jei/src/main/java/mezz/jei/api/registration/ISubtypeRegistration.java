// Stand-in for JEI's ISubtypeRegistration (the add-on isn't available here): only what the mod calls.
package mezz.jei.api.registration;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface ISubtypeRegistration {
    void registerSubtypeInterpreter(Item item, Interpreter interpreter);

    /** Names a stack's subtype; stacks of one item with equal names count as the same entry. */
    @FunctionalInterface
    interface Interpreter {
        String apply(ItemStack stack, Context context);
    }

    enum Context { INGREDIENT, RECIPE }
}
