// Stand-in for Armaments' ThrustAnimations (the add-on isn't available here): the er_animations clips the mod uses.
package com.er.gameasset;

import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class ThrustAnimations {
    public static final AnimationAccessor<StaticAnimation> KATANA_OH_CHARGE = ErClips.charge("thrust/katana_oh_charge");
    public static final AnimationAccessor<AttackAnimation> KATANA_OH = ErClips.attack("thrust/katana_oh");
    public static final AnimationAccessor<StaticAnimation> KATANA_OH_SECOND_CHARGE = ErClips.charge("thrust/katana_oh_second_charge");
    public static final AnimationAccessor<AttackAnimation> KATANA_OH_SECOND = ErClips.attack("thrust/katana_oh_second");

    private ThrustAnimations() {
    }
}
