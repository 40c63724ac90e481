// Stand-in for Armaments' GreatswordHeavySkill (the add-on isn't available here): a held weapon-innate heavy attack.
package com.er.skill;

import java.util.List;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.skill.weaponinnate.WeaponInnateSkill;

/** Keeps its clip chains and the shortest charge it accepts. */
public class GreatswordHeavySkill extends WeaponInnateSkill {
    private final List<HeavyClips> clips;
    private final int minChargeTicks;

    /** Charge and release twice, then the running and airborne heavies. */
    public record HeavyClips(AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
                             AnimationManager.AnimationAccessor<? extends AttackAnimation> release,
                             AnimationManager.AnimationAccessor<? extends StaticAnimation> secondCharge,
                             AnimationManager.AnimationAccessor<? extends AttackAnimation> secondRelease,
                             AnimationManager.AnimationAccessor<? extends AttackAnimation> runHeavy,
                             AnimationManager.AnimationAccessor<? extends AttackAnimation> airHeavy) {
    }

    public GreatswordHeavySkill(WeaponInnateSkill.Builder<?> builder, HeavyClips oneHanded, HeavyClips twoHanded,
                                HeavyClips offHand, int minChargeTicks) {
        super(builder);
        this.clips = List.of(oneHanded, twoHanded, offHand);
        this.minChargeTicks = minChargeTicks;
    }

    public List<HeavyClips> clips() {
        return clips;
    }

    public int minChargeTicks() {
        return minChargeTicks;
    }
}
