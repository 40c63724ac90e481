// Stand-in for Iron's Spellbooks' CastType (the add-on isn't available here): how a spell casts; the mod reads the names.
package io.redspace.ironsspellbooks.api.spells;

public enum CastType {
    NONE,
    INSTANT,
    LONG,
    CONTINUOUS
}
