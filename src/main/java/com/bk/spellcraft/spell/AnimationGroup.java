/*
 * Each constant fixes a base clip, an optional charge clip and a staff requirement at
 * construction, and the accessors return them unchanged. Four constants share
 * StaffSwingChain.swingBase(1) as their clip and five have no charge clip. Four require a staff:
 * the three STAFF_ groups and GROUND_STRIKE.
 */
package com.bk.spellcraft.spell;

/**
 * How a spell is cast with the body: the base clip it plays, the clip it charges in, and whether
 * a staff must be held. Clip names are base keys for {@link SpellCasting#clipFor}, which adds
 * {@code _right}/{@code _left} when the hand has its own variant.
 */
public enum AnimationGroup {
    /** One-handed staff swing; the swing chain picks swing1 or swing2 per strike. */
    STAFF_SWING(StaffSwingChain.swingBase(1), StaffSwingChain.chargeBase(1), true),
    /** Staff held forward for a channelled stream. */
    STAFF_FORWARD("bks_spellcraft:biped/staff_forward/biped_staff_forward", null, true),
    /**
     * A staff call with no fixed clip of its own; its spells carry their motion. Falls back to the
     * staff swing, since the stream hold would freeze the caster.
     */
    STAFF_SUMMON(StaffSwingChain.swingBase(1), null, true),
    /** Thrown from the hand. */
    THROW("bks_spellcraft:biped/throw/biped_throw",
            "bks_spellcraft:biped/throw/biped_charge_throw", false),
    /** The staff driven into the ground; one clip for both hands. */
    GROUND_STRIKE("bks_spellcraft:biped/ground_strike/biped_staff_ground_strike",
            "bks_spellcraft:biped/ground_strike/biped_staff_ground_charge", true),
    /** Both hands raised; no charge clip. */
    BUFF("bks_spellcraft:biped/buff/biped_buff", null, false),
    /** A spew from the hand. */
    MELEE_SPEW("bks_spellcraft:biped/spew/biped_spew",
            "bks_spellcraft:biped/spew/biped_spew_charge", false),
    /**
     * Blade swings with no fixed clip of their own; their spells carry their motion. Both fall
     * back to the staff swing, and neither needs a staff (the weapon art swings any weapon).
     */
    GREAT_SWING(StaffSwingChain.swingBase(1), null, false),
    /**
     * Same three values as GREAT_SWING; the two differ only as constants.
     */
    NIMBLE_SWING(StaffSwingChain.swingBase(1), null, false);

    /**
     * Stored as given; nothing here checks that the clip exists.
     */
    private final String clip;
    /**
     * Null for STAFF_FORWARD, STAFF_SUMMON, BUFF, GREAT_SWING and NIMBLE_SWING, so callers must
     * check before using it.
     */
    private final String chargeClip;
    private final boolean requiresStaff;

    /**
     * Runs once per constant when the enum initialises, which is when StaffSwingChain's swingBase
     * and chargeBase are evaluated.
     */
    AnimationGroup(String clip, String chargeClip, boolean requiresStaff) {
        this.clip = clip;
        this.chargeClip = chargeClip;
        this.requiresStaff = requiresStaff;
    }

    /** Base clip the cast plays, e.g. "bks_spellcraft:biped/throw/biped_throw". */
    public String clip() {
        return clip;
    }

    /** Base clip held while charging, or null when the group has none. */
    public String chargeClip() {
        return chargeClip;
    }

    /** Whether casting needs a staff in either hand (see {@link Spell#catalyst()}). */
    public boolean requiresStaff() {
        return requiresStaff;
    }
}
