// Stand-in for Armaments' SwordAnimations (the add-on isn't available here): the er_animations clips the mod uses.
package com.er.gameasset;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.AttackAnimation;

public final class SwordAnimations {
    public static final AnimationAccessor<AttackAnimation> OH_AUTO1 = ErClips.attack("sword/oh_auto1");
    public static final AnimationAccessor<AttackAnimation> OH_AUTO2 = ErClips.attack("sword/oh_auto2");
    public static final AnimationAccessor<AttackAnimation> OH_AUTO3 = ErClips.attack("sword/oh_auto3");
    public static final AnimationAccessor<AttackAnimation> OH_DASH = ErClips.attack("sword/oh_dash");
    public static final AnimationAccessor<AttackAnimation> OH_JUMP = ErClips.attack("sword/oh_jump");
    public static final AnimationAccessor<AttackAnimation> OH_AIR_HEAVY = ErClips.attack("sword/oh_air_heavy");
    public static final AnimationAccessor<AttackAnimation> OH_RUN_HEAVY = ErClips.attack("sword/oh_run_heavy");
    public static final AnimationAccessor<AttackAnimation> OH_SNEAK_ATTACK = ErClips.attack("sword/oh_sneak_attack");
    public static final AnimationAccessor<AttackAnimation> PS_AUTO1 = ErClips.attack("sword/ps_auto1");
    public static final AnimationAccessor<AttackAnimation> PS_AUTO2 = ErClips.attack("sword/ps_auto2");
    public static final AnimationAccessor<AttackAnimation> PS_AUTO3 = ErClips.attack("sword/ps_auto3");
    public static final AnimationAccessor<AttackAnimation> PS_AUTO4 = ErClips.attack("sword/ps_auto4");
    public static final AnimationAccessor<AttackAnimation> PS_AIR_HEAVY = ErClips.attack("sword/ps_air_heavy");
    public static final AnimationAccessor<AttackAnimation> PS_SNEAK_ATTACK = ErClips.attack("sword/ps_sneak_attack");

    private SwordAnimations() {
    }
}
