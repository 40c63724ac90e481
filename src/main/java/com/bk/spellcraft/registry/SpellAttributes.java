package com.bk.spellcraft.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mana pool as a synced player Attribute.
 */
public final class SpellAttributes {
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(BuiltInRegistries.ATTRIBUTE, "bks_spellcraft");

    /** Max mana pool, synced to the client. */
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = ATTRIBUTES.register(
            "max_mana",
            () -> new RangedAttribute("attribute.bks_spellcraft.max_mana", 100.0, 0.0, 10_000.0).setSyncable(true));

    private SpellAttributes() {
    }

    /**
     * Both steps use the mod bus. The register adds MAX_MANA to the attribute registry, with a
     * default of 100 bounded to 0..10000, and the listener gives it to players.
     */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(SpellAttributes::attach);
    }

    /**
     * This adds to the existing player attribute set rather than replacing it. Without it, players
     * have no max mana value to read.
     */
    private static void attach(EntityAttributeModificationEvent event) {
        // Players only carry the attribute once it is added here.
        event.add(EntityType.PLAYER, MAX_MANA);
    }
}
