// Stand-in for Minecraft's BuiltInRegistries (the game isn't available here): real id -> object registries (ITEM and BLOCK
// default to minecraft:air, as in the game).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");
    /** Every registry by its key's location (the game's registry of registries). */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(
            ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = REGISTRY.register(Registries.ITEM.location(), new Registry<>(Registries.ITEM, AIR));
    public static final Registry<Block> BLOCK = REGISTRY.register(Registries.BLOCK.location(), new Registry<>(Registries.BLOCK, AIR));
    /**
     * Unknown ids give null here, whereas the game's entity type registry is defaulted to
     * minecraft:pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = getOrCreate(Registries.ENTITY_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = getOrCreate(Registries.PARTICLE_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = getOrCreate(Registries.ATTRIBUTE);
    public static final Registry<SoundEvent> SOUND_EVENT = getOrCreate(Registries.SOUND_EVENT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = getOrCreate(Registries.CREATIVE_MODE_TAB);

    private BuiltInRegistries() {}

    /** Host hook: the registry for a key, made empty on first use for keys the game doesn't build in (e.g. Epic Fight's skills). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        Registry<?> found = REGISTRY.get(key.location());
        return found != null ? (Registry<T>) found : REGISTRY.register(key.location(), new Registry<T>(key));
    }
}
