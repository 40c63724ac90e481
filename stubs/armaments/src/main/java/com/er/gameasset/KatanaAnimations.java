// Stand-in for Armaments' KatanaAnimations (the add-on isn't available here): the er_animations clips the mod uses.
package com.er.gameasset;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class KatanaAnimations {
    public static final AnimationAccessor<StaticAnimation> OH_HOLD = ErClips.motion("katana/oh_hold", true);
    public static final AnimationAccessor<StaticAnimation> OH_WALK = ErClips.motion("katana/oh_walk", true);
    public static final AnimationAccessor<StaticAnimation> OH_RUN = ErClips.motion("katana/oh_run", true);
    public static final AnimationAccessor<StaticAnimation> OH_JUMP_MOTION = ErClips.motion("katana/oh_jump_motion", false);
    public static final AnimationAccessor<StaticAnimation> OH_FALL = ErClips.motion("katana/oh_fall", true);
    public static final AnimationAccessor<StaticAnimation> OH_LANDING = ErClips.motion("katana/oh_landing", false);
    public static final AnimationAccessor<StaticAnimation> OH_SNEAK_IDLE = ErClips.motion("katana/oh_sneak_idle", true);
    public static final AnimationAccessor<StaticAnimation> OH_SNEAK_WALK = ErClips.motion("katana/oh_sneak_walk", true);

    private KatanaAnimations() {
    }
}
