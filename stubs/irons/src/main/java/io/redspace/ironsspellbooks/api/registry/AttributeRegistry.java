// Stand-in for Iron's Spellbooks' AttributeRegistry (the add-on isn't available here): the max-mana attribute the mod reads.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AttributeRegistry {
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(BuiltInRegistries.ATTRIBUTE, IronsSpellbooks.MODID);

    /**
     * This stub registers only max mana. Iron's Spellbooks also registers mana regeneration, spell
     * power, school resistances and other attributes.
     */
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = ATTRIBUTES.register("max_mana",
            () -> new RangedAttribute("attribute.irons_spellbooks.max_mana", 100.0, 0.0, 1_000_000.0));

    private AttributeRegistry() {
    }

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(AttributeRegistry::attach);
    }

    private static void attach(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, MAX_MANA);
    }
}
