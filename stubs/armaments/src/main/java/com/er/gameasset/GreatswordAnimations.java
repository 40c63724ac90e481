// Stand-in for Armaments' GreatswordAnimations (the add-on isn't available here): the er_animations clips the mod uses.
package com.er.gameasset;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class GreatswordAnimations {
    public static final AnimationAccessor<StaticAnimation> OH_HOLD = ErClips.motion("greatsword/oh_hold", true);
    public static final AnimationAccessor<StaticAnimation> OH_WALK = ErClips.motion("greatsword/oh_walk", true);
    public static final AnimationAccessor<StaticAnimation> OH_RUN = ErClips.motion("greatsword/oh_run", true);
    public static final AnimationAccessor<StaticAnimation> OH_JUMP_MOTION = ErClips.motion("greatsword/oh_jump_motion", false);
    public static final AnimationAccessor<StaticAnimation> OH_FALL = ErClips.motion("greatsword/oh_fall", true);
    public static final AnimationAccessor<StaticAnimation> OH_LANDING = ErClips.motion("greatsword/oh_landing", false);
    public static final AnimationAccessor<StaticAnimation> OH_SNEAK_IDLE = ErClips.motion("greatsword/oh_sneak_idle", true);
    public static final AnimationAccessor<StaticAnimation> OH_SNEAK_WALK = ErClips.motion("greatsword/oh_sneak_walk", true);
    public static final AnimationAccessor<AttackAnimation> OH_DASH = ErClips.attack("greatsword/oh_dash");
    public static final AnimationAccessor<AttackAnimation> OH_JUMP = ErClips.attack("greatsword/oh_jump");
    public static final AnimationAccessor<AttackAnimation> OH_SNEAK_ATTACK = ErClips.attack("greatsword/oh_sneak_attack");
    public static final AnimationAccessor<StaticAnimation> OH_HEAVY_CHARGE = ErClips.charge("greatsword/oh_heavy_charge");
    public static final AnimationAccessor<AttackAnimation> OH_HEAVY_ATTACK = ErClips.attack("greatsword/oh_heavy_attack");
    public static final AnimationAccessor<StaticAnimation> OH_SECOND_CHARGE = ErClips.charge("greatsword/oh_second_charge");
    public static final AnimationAccessor<AttackAnimation> OH_SECOND_HEAVY_ATTACK = ErClips.attack("greatsword/oh_second_heavy_attack");

    private GreatswordAnimations() {
    }
}
