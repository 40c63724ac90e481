package com.bk.spellcraft.compat;

import com.bk.spellcraft.SpellCraftMod;

import net.neoforged.fml.ModList;

/**
 * One question, answered once: is BK's Armaments present AND does it expose
 * the conjured-blade door. An older or incompatible version degrades cleanly
 * instead of crashing against a missing class. The pattern is the same one
 * {@link PoiseStanceIntegration} follows for Poise & Stance.
 */
public final class ArmamentsLink {

    /**
     * Same id as ArmamentsBridge.MOD_ID; the two must stay equal.
     */
    public static final String MOD_ID = "er_animations";

    private static Boolean present;

    private ArmamentsLink() {}

    public static boolean present() {
        // The probe runs only when the mod is loaded, and the result is cached, so the warning
        // normally logs once per session.
        if (present == null) present = ModList.get().isLoaded(MOD_ID) && probe();
        return present;
    }

    /**
     * The door's classes must actually be found: a loaded mod of an unexpected
     * version (no {@code com.er.compat} package) or a corrupted install fails
     * here with one clear warning rather than at first cast. The classes are
     * looked up without being initialized.
     */
    private static boolean probe() {
        try {
            // Passing false looks each class up without running its static initializers. All three
            // must resolve, or the whole door counts as absent.
            Class.forName("com.er.compat.ConjuredBlades", false, ArmamentsLink.class.getClassLoader());
            Class.forName("com.er.gameasset.SwordAnimations", false, ArmamentsLink.class.getClassLoader());
            Class.forName("com.er.skill.GreatswordHeavySkill", false, ArmamentsLink.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | RuntimeException | LinkageError t) {
            SpellCraftMod.LOGGER.warn("BK's Armaments is present but lacks the conjured-blade door ({}) - the Carian melee spells stay unregistered; update er_animations.", t.toString());
            return false;
        }
    }
}
