/*
 * Declares five effect entity types in the "bks_spellcraft" namespace through one deferred
 * register, which only fills them in once register() has attached it to the mod event bus. Each
 * entry shares the same base setup (misc category, no summon command, never saved to disk, fire
 * immune) and differs only in hitbox size, client tracking range and sync interval.
 */
package com.bk.spellcraft.vfx.registry;

import com.bk.spellcraft.vfx.entity.BeamEntity;
import com.bk.spellcraft.vfx.entity.HeaveEntity;
import com.bk.spellcraft.vfx.entity.SpikeEntity;
import com.bk.spellcraft.vfx.entity.SurgeEntity;
import com.bk.spellcraft.vfx.entity.VfxEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class WAEntities {

    /**
     * Holds every entity type below until the registry event runs. Until then, the public holders
     * have no bound value.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "bks_spellcraft");

    /**
     * The builder's sizes are width and height in blocks, tracking range is in chunks, and update
     * interval is in ticks. So spike syncs to clients every 20 ticks (once a second) and is seen
     * within 8 chunks, the shortest range here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpikeEntity>> SPIKE =
            ENTITIES.register("spike",
                    () -> EntityType.Builder.of(SpikeEntity::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(20)
                            .build("spike"));

    /**
     * An interval of 1 sends position updates every tick, as surge does. The other three types
     * wait 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeaveEntity>> HEAVE =
            ENTITIES.register("heave",
                    () -> EntityType.Builder.of(HeaveEntity::new, MobCategory.MISC)
                            .sized(0.4F, 0.4F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .build("heave"));

    public static final DeferredHolder<EntityType<?>, EntityType<VfxEntity>> VFX =
            ENTITIES.register("vfx",
                    () -> EntityType.Builder.of(VfxEntity::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(20)
                            .build("vfx"));

    /**
     * This is the widest hitbox of the five, at 0.6 by 0.6 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SurgeEntity>> SURGE =
            ENTITIES.register("surge",
                    () -> EntityType.Builder.of(SurgeEntity::new, MobCategory.MISC)
                            .sized(0.6F, 0.6F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("surge"));

    public static final DeferredHolder<EntityType<?>, EntityType<BeamEntity>> BEAM =
            ENTITIES.register("beam",
                    () -> EntityType.Builder.of(BeamEntity::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .noSummon()
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(20)
                            .build("beam"));


    /**
     * Call this once during mod setup with the mod bus, not the game bus, so the entity types are
     * registered before anything reads the holders.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }


}
