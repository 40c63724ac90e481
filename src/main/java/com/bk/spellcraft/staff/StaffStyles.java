/*
 * Registers five EpicFight styles with Style.ENUM_MANAGER as the enum initialises. Each keeps the
 * universal ordinal the manager assigns and allows off-hand use.
 */
package com.bk.spellcraft.staff;

import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.Style;

/**
 * The EpicFight styles a staff fights in: the plain staff, and one per {@link CarianForm}.
 */
public enum StaffStyles implements Style {
    STAFF,
    CARIAN_ASSASSIN,
    CARIAN_DUELIST,
    CARIAN_QUEENSGUARD,
    CARIAN_KNIGHT;

    private final int ordinal;

    StaffStyles() {
        // Load the built-in styles before assigning our ordinals, as StaffCategory does for its
        // category.
        CapabilityItem.Styles.values();
        // This assigned number, not the enum's own ordinal(), is what universalOrdinal reports.
        this.ordinal = Style.ENUM_MANAGER.assign(this);
    }

    @Override
    public int universalOrdinal() {
        return ordinal;
    }

    /**
     * Every staff style keeps the off hand: it casts left-handed, grips the phantom, or holds the
     * Assassin's conjured blade.
     */
    @Override
    public boolean canUseOffhand() {
        return true;
    }
}
