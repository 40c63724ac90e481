// Stand-in for Iron's Spellbooks' CastSource (the add-on isn't available here): where a cast comes from (a parameter of attemptInitiateCast).
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    NONE,
    SPELLBOOK,
    SCROLL,
    COMMAND;

    /** Only spellbook casts spend mana. */
    public boolean consumesMana() {
        return this == SPELLBOOK;
    }
}
