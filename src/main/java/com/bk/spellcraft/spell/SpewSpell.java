/*
 * Pins a spell's group to MELEE_SPEW with a final override and sets a 7-tick cast delay that
 * subclasses may still override.
 */
package com.bk.spellcraft.spell;

/**
 * A short spew from the casting hand. Uses the {@code MELEE_SPEW} group: charged in the spew
 * charge pose, released on the spew strike.
 */
public abstract class SpewSpell extends Spell {

    protected SpewSpell(String id) { super(id); }

    @Override public final AnimationGroup group() { return AnimationGroup.MELEE_SPEW; }

    /** The spew lands on the strike's release frame, 0.35 s (7 ticks) into the clip. */
    @Override public int castDelay() { return 7; }
}
