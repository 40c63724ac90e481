/*
 * Pins a spell's group to GROUND_STRIKE with a final override, and sets a 13-tick cast delay and
 * locked mobility that subclasses may still override.
 */
package com.bk.spellcraft.spell;

/**
 * The staff driven into the ground. Uses the {@code GROUND_STRIKE} group, so its kind is
 * {@link Spell.Kind#SLOW}.
 */
public abstract class GroundStrikeSpell extends Spell {

    protected GroundStrikeSpell(String id) { super(id); }

    @Override public final AnimationGroup group() { return AnimationGroup.GROUND_STRIKE; }

    /**
     * The effect lands on the impact frame, 0.65 s (13 ticks) into the clip, where its movement
     * lock begins.
     */
    @Override public int castDelay() { return 13; }

    /** A ground strike needs the ground under the caster. */
    @Override public Mobility mobility() { return Mobility.LOCKED; }
}
