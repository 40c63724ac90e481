/*
 * Defines a single weapon category, STAFF, whose toString is its name and whose ordinal comes from
 * EpicFight's shared category enum manager.
 */
package com.bk.spellcraft.staff;

import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/**
 * The EpicFight weapon category for staves.
 */
public final class StaffCategory implements WeaponCategory {

    public static final StaffCategory STAFF = new StaffCategory("bks_spellcraft:staff");

    private final String name;
    private final int ordinal;

    private StaffCategory(String name) {
        // Load the built-in categories before assigning our ordinal.
        CapabilityItem.WeaponCategories.values();
        this.name = name;
        // The number that assign returns is stored and reported by universalOrdinal.
        this.ordinal = WeaponCategory.ENUM_MANAGER.assign(this);
    }

    @Override
    public int universalOrdinal() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
