/*
 * Pins a spell's animation group to BUFF; the override is final, so subclasses can't choose
 * another.
 */
package com.bk.spellcraft.spell;

/**
 * A sign made with both hands. Uses the {@code BUFF} group, which has no charge clip.
 */
public abstract class BuffSpell extends Spell {

    protected BuffSpell(String id) { super(id); }

    @Override public final AnimationGroup group() { return AnimationGroup.BUFF; }
}
