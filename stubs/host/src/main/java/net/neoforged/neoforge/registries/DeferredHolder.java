// Stand-in for NeoForge's DeferredHolder (the game isn't available here): bound to its object when the registry event fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceLocation id;
    private R value;

    protected DeferredHolder(ResourceLocation id) { this.id = id; }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return (T) value;
    }

    @Override
    public R value() { return get(); }

    public ResourceLocation getId() { return id; }

    void bind(R value) { this.value = value; }

    /** Like the game's holders: equal to any holder of the same bound object. */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (value == null || !(o instanceof Holder<?> h)) return false;
        return (h instanceof DeferredHolder<?, ?> d ? d.value : h.value()) == value;
    }

    @Override
    public int hashCode() { return value == null ? id.hashCode() : System.identityHashCode(value); }

    @Override
    public String toString() { return "DeferredHolder[" + id + "]"; }
}
