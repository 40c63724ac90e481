// Stand-in for EFIS's SpellAnimationProvider (the add-on isn't available here): the Epic Fight animation EFIS plays for
// an Iron's Spellbooks cast; its own casting clip for any spell.
package com.yukami.efiscompat.data;

import com.yukami.efiscompat.EfisCompat;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Armatures;

public final class SpellAnimationProvider {
    public enum AnimationType { CAST_START }

    private static AnimationManager.AnimationAccessor<StaticAnimation> spellCast;

    private SpellAnimationProvider() {
    }

    /** Mod bus: registers EFIS's casting clip. */
    public static void registerAnimations(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder(EfisCompat.MODID, builder -> spellCast = builder.nextAccessor("biped/spell_cast",
                accessor -> new StaticAnimation(0.1F, false, accessor, Armatures.BIPED).presetClip(new AnimationClip(1.0F))));
    }

    /** The animation for this part of the spell's cast, or null for none. */
    public static AnimationManager.AnimationAccessor<? extends StaticAnimation> getAnimation(String spell, AnimationType type, Player player) {
        return spellCast;
    }
}
