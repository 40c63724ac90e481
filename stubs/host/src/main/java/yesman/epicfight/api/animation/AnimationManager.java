// Stand-in for Epic Fight's AnimationManager (Epic Fight isn't available here): the accessor registry. Mods get an
// AnimationBuilder per modid through AnimationRegistryEvent (posted on the mod bus by the host, see
// EpicFightHost.postAnimationRegistry); each accessor builds its animation on first get().
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

public class AnimationManager {
    private static final AnimationManager INSTANCE = new AnimationManager();
    private static final Map<ResourceLocation, AnimationAccessor<? extends StaticAnimation>> BY_ID = new LinkedHashMap<>();

    public static AnimationManager getInstance() { return INSTANCE; }

    /** "namespace:path", or a bare path matched against every namespace; null when nothing is registered. */
    @Nullable
    public static AnimationAccessor<? extends StaticAnimation> byKey(String key) {
        if (key == null) return null;
        int colon = key.indexOf(':');
        if (colon >= 0) return byKey(ResourceLocation.fromNamespaceAndPath(key.substring(0, colon), key.substring(colon + 1)));
        for (AnimationAccessor<? extends StaticAnimation> a : BY_ID.values()) if (a.registryName().getPath().equals(key)) return a;
        return null;
    }

    @Nullable
    public static AnimationAccessor<? extends StaticAnimation> byKey(ResourceLocation id) { return BY_ID.get(id); }

    /** Host: every registered accessor, in registration order. */
    public static Map<ResourceLocation, AnimationAccessor<? extends StaticAnimation>> accessors() {
        return Collections.unmodifiableMap(BY_ID);
    }

    public AnimationClip loadAnimationClip(StaticAnimation animation, Function<StaticAnimation, AnimationClip> loader) {
        return loader.apply(animation);
    }

    /** An id-keyed handle; get() builds the animation once, from the factory given at registration. */
    public static final class AnimationAccessor<A extends DynamicAnimation> implements AssetAccessor<A> {
        private final ResourceLocation id;
        private final Function<AnimationAccessor<A>, A> factory;
        private A animation;

        private AnimationAccessor(ResourceLocation id, Function<AnimationAccessor<A>, A> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override public A get() {
            if (animation == null) animation = factory.apply(this);
            return animation;
        }

        @Override public ResourceLocation registryName() { return id; }
        @Override public boolean equals(Object o) { return o instanceof AnimationAccessor<?> a && a.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id.toString(); }
    }

    public static class AnimationBuilder {
        private final String modid;

        public AnimationBuilder(String modid) { this.modid = modid; }

        public <A extends StaticAnimation> AnimationAccessor<A> nextAccessor(String path, Function<AnimationAccessor<A>, A> factory) {
            AnimationAccessor<A> accessor = new AnimationAccessor<>(ResourceLocation.fromNamespaceAndPath(modid, path), factory);
            BY_ID.put(accessor.registryName(), accessor);
            return accessor;
        }
    }

    public static class AnimationRegistryEvent extends Event implements IModBusEvent {
        private final List<Map.Entry<String, Consumer<AnimationBuilder>>> builders = new ArrayList<>();

        public void newBuilder(String modid, Consumer<AnimationBuilder> builder) { builders.add(Map.entry(modid, builder)); }

        /** Host: runs the collected builders in the order they were added. */
        public void registerAll() { builders.forEach(e -> e.getValue().accept(new AnimationBuilder(e.getKey()))); }
    }
}
