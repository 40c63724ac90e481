// Stand-in for Epic Fight's Animations (Epic Fight isn't available here): the built-in animations the mod names,
// registered under "epicfight". Their clips aren't available, so each gets a clip of a nominal length: living
// motions loop over 1 s, auto attacks last 0.6 s, dash and air attacks 0.8 s.
package yesman.epicfight.gameasset;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.AnimationManager.AnimationBuilder;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class Animations {
    private static final AnimationBuilder BUILDER = new AnimationBuilder("epicfight");
    /** Host: what an animation player holds when nothing plays. */
    public static final AnimationAccessor<StaticAnimation> EMPTY_ANIMATION =
            BUILDER.nextAccessor("empty", a -> new StaticAnimation(0.0F, false, a, Armatures.BIPED).presetClip(new AnimationClip()));
    public static final AnimationAccessor<StaticAnimation> BIPED_HOLD_DUAL_WEAPON = motion("biped/living/hold_dual_weapon");
    public static final AnimationAccessor<StaticAnimation> BIPED_HOLD_GREATSWORD = motion("biped/living/hold_greatsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_HOLD_LONGSWORD = motion("biped/living/hold_longsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_HOLD_SPEAR = motion("biped/living/hold_spear");
    public static final AnimationAccessor<StaticAnimation> BIPED_RUN_DUAL = motion("biped/living/run_dual");
    public static final AnimationAccessor<StaticAnimation> BIPED_RUN_GREATSWORD = motion("biped/living/run_greatsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_RUN_LONGSWORD = motion("biped/living/run_longsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_RUN_SPEAR = motion("biped/living/run_spear");
    public static final AnimationAccessor<StaticAnimation> BIPED_WALK_GREATSWORD = motion("biped/living/walk_greatsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_WALK_LONGSWORD = motion("biped/living/walk_longsword");
    public static final AnimationAccessor<StaticAnimation> BIPED_WALK_SPEAR = motion("biped/living/walk_spear");
    public static final AnimationAccessor<StaticAnimation> BIPED_WALK_TWOHAND = motion("biped/living/walk_twohand");
    public static final AnimationAccessor<AttackAnimation> GREATSWORD_AUTO1 = attack("biped/combat/greatsword_auto1", 0.6F);
    public static final AnimationAccessor<AttackAnimation> GREATSWORD_AUTO2 = attack("biped/combat/greatsword_auto2", 0.6F);
    public static final AnimationAccessor<AttackAnimation> GREATSWORD_DASH = attack("biped/combat/greatsword_dash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> GREATSWORD_AIR_SLASH = attack("biped/combat/greatsword_air_slash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> LONGSWORD_AUTO1 = attack("biped/combat/longsword_auto1", 0.6F);
    public static final AnimationAccessor<AttackAnimation> LONGSWORD_AUTO2 = attack("biped/combat/longsword_auto2", 0.6F);
    public static final AnimationAccessor<AttackAnimation> LONGSWORD_AUTO3 = attack("biped/combat/longsword_auto3", 0.6F);
    public static final AnimationAccessor<AttackAnimation> LONGSWORD_DASH = attack("biped/combat/longsword_dash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> LONGSWORD_AIR_SLASH = attack("biped/combat/longsword_air_slash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_ONEHAND_AUTO = attack("biped/combat/spear_onehand_auto", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_DASH = attack("biped/combat/spear_dash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_ONEHAND_AIR_SLASH = attack("biped/combat/spear_onehand_air_slash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO1 = attack("biped/combat/sword_auto1", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO2 = attack("biped/combat/sword_auto2", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO3 = attack("biped/combat/sword_auto3", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DASH = attack("biped/combat/sword_dash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AIR_SLASH = attack("biped/combat/sword_air_slash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO1 = attack("biped/combat/sword_dual_auto1", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO2 = attack("biped/combat/sword_dual_auto2", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO3 = attack("biped/combat/sword_dual_auto3", 0.6F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_DASH = attack("biped/combat/sword_dual_dash", 0.8F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AIR_SLASH = attack("biped/combat/sword_dual_air_slash", 0.8F);

    private static AnimationAccessor<StaticAnimation> motion(String path) {
        return BUILDER.nextAccessor(path, a -> new StaticAnimation(0.15F, true, a, Armatures.BIPED).presetClip(new AnimationClip(1.0F)));
    }

    /**
     * Each attack is built from only a transition time, its accessor and the armature, so it
     * carries no hit phase, unlike Epic Fight's attack animations, whose constructors also take
     * the collider, the joint and the timing of each phase.
     */
    private static AnimationAccessor<AttackAnimation> attack(String path, float length) {
        return BUILDER.nextAccessor(path, a -> {
            AttackAnimation animation = new AttackAnimation(0.1F, a, Armatures.BIPED);
            animation.presetClip(new AnimationClip(length));
            return animation;
        });
    }
}
