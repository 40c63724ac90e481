// Stand-in for Armaments' ColossalGreatswordAnimations (the add-on isn't available here): the er_animations clips the mod uses.
package com.er.gameasset;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class ColossalGreatswordAnimations {
    public static final AnimationAccessor<AttackAnimation> OH_AUTO1 = ErClips.attack("colossal_greatsword/oh_auto1");
    public static final AnimationAccessor<AttackAnimation> OH_AUTO2 = ErClips.attack("colossal_greatsword/oh_auto2");
    public static final AnimationAccessor<AttackAnimation> OH_AUTO3 = ErClips.attack("colossal_greatsword/oh_auto3");
    public static final AnimationAccessor<AttackAnimation> OH_DASH = ErClips.attack("colossal_greatsword/oh_dash");
    public static final AnimationAccessor<AttackAnimation> OH_JUMP = ErClips.attack("colossal_greatsword/oh_jump");
    public static final AnimationAccessor<AttackAnimation> OH_AIR_HEAVY = ErClips.attack("colossal_greatsword/oh_air_heavy");
    public static final AnimationAccessor<AttackAnimation> OH_RUN_HEAVY = ErClips.attack("colossal_greatsword/oh_run_heavy");
    public static final AnimationAccessor<AttackAnimation> OH_SNEAK_ATTACK = ErClips.attack("colossal_greatsword/oh_sneak_attack");
    public static final AnimationAccessor<AttackAnimation> RUN_HEAVY = ErClips.attack("colossal_greatsword/run_heavy");
    public static final AnimationAccessor<AttackAnimation> AIR_HEAVY = ErClips.attack("colossal_greatsword/air_heavy");
    public static final AnimationAccessor<StaticAnimation> CARIAN_PIERCER_CHARGE = ErClips.charge("colossal_greatsword/carian_piercer_charge");
    public static final AnimationAccessor<StaticAnimation> CARIAN_PIERCER_SECOND_CHARGE = ErClips.charge("colossal_greatsword/carian_piercer_second_charge");
    public static final AnimationAccessor<AttackAnimation> CARIAN_PIERCER = ErClips.attack("colossal_greatsword/carian_piercer");

    private ColossalGreatswordAnimations() {
    }
}
