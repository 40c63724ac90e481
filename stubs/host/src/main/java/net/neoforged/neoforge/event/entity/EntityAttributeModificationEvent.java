// Stand-in for NeoForge's EntityAttributeModificationEvent (the game isn't available here): records attributes added per entity type.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private static final Map<EntityType<?>, Set<Attribute>> GIVEN = new HashMap<>();
    private final Map<EntityType<?>, List<Holder<Attribute>>> added = new LinkedHashMap<>();

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        added.computeIfAbsent(type, t -> new ArrayList<>()).add(attribute);
        GIVEN.computeIfAbsent(type, t -> new HashSet<>()).add(attribute.value());
    }

    /** Host-internal: whether a mod's attribute was added to this entity type (entities of the type then carry it). */
    public static boolean given(EntityType<?> type, Attribute attribute) { return GIVEN.getOrDefault(type, Set.of()).contains(attribute); }

    /** Host-internal: the attributes added, per entity type. */
    public Map<EntityType<?>, List<Holder<Attribute>>> getAdded() { return added; }
}
