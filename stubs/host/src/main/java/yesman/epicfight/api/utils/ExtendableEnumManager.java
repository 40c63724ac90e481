// Stand-in for Epic Fight's ExtendableEnumManager (Epic Fight isn't available here): hands out universal
// ordinals in the order values are assigned.
package yesman.epicfight.api.utils;

import java.util.ArrayList;
import java.util.List;

public class ExtendableEnumManager<T extends ExtendableEnum> {
    private final String name;
    private final List<T> values = new ArrayList<>();

    public ExtendableEnumManager(String name) { this.name = name; }

    public synchronized int assign(T value) {
        values.add(value);
        return values.size() - 1;
    }

    public T get(int ordinal) { return values.get(ordinal); }
    public List<T> values() { return List.copyOf(values); }
    @Override public String toString() { return name; }
}
