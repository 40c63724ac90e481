// Stand-in for Iron's Spellbooks' SchoolType (the add-on isn't available here): a school of magic, by id.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only an id; Iron's Spellbooks schools also carry power and resistance attributes.
 */
public final class SchoolType {
    public static final SchoolType NONE = of("none"), FIRE = of("fire"), ICE = of("ice"),
            LIGHTNING = of("lightning"), HOLY = of("holy");

    private final ResourceLocation id;

    private SchoolType(ResourceLocation id) {
        this.id = id;
    }

    private static SchoolType of(String path) {
        return new SchoolType(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path));
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
