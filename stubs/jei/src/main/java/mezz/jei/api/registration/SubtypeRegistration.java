// Stand-in for JEI's subtype registry (the add-on isn't available here): keeps what plugins register.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SubtypeRegistration implements ISubtypeRegistration {
    private final Map<Item, Interpreter> interpreters = new LinkedHashMap<>();

    @Override
    public void registerSubtypeInterpreter(Item item, Interpreter interpreter) {
        if (interpreters.putIfAbsent(item, interpreter) != null)
            throw new IllegalArgumentException("subtype interpreter already registered for " + item);
    }

    public Map<Item, Interpreter> interpreters() {
        return Map.copyOf(interpreters);
    }

    /** The stack's subtype name, or "" when its item has no interpreter. */
    public String subtypeOf(ItemStack stack) {
        Interpreter interpreter = interpreters.get(stack.getItem());
        return interpreter == null ? "" : interpreter.apply(stack, Context.INGREDIENT);
    }
}
