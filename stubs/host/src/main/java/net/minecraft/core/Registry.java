// Stand-in for Minecraft's Registry (the game isn't available here): a real id <-> object map in order of registration.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    /** A defaulted registry (as the game's block and item registries): unknown ids give the default's value, unknown values its id. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host hook: adds a value under an id (DeferredRegister and the built-in constants call this). */
    public <V extends T> V register(ResourceLocation id, V value) {
        // Registration is never frozen here, whereas the game's registries throw on new entries
        // once they are frozen after loading.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }
    public ResourceLocation getKey(T value) { return byValue.getOrDefault(value, defaultKey); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Stream<T> stream() { return byId.values().stream(); }
    /**
     * This is always a direct holder here, whereas the game returns the registered value's own
     * reference holder.
     */
    public Holder<T> wrapAsHolder(T value) { return Holder.direct(value); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    /** Host hook: puts a value in a tag (the game fills tags from data packs). */
    public void bindTag(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value); }
    public boolean isInTag(TagKey<T> tag, T value) { return tags.getOrDefault(tag, Set.of()).contains(value); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
