// Stand-in for Epic Fight's AttackAnimation (Epic Fight isn't available here): an action animation of an attack.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/**
 * Adds nothing to ActionAnimation: no attack phases, colliders or hits, unlike Epic Fight's
 * AttackAnimation.
 */
public class AttackAnimation extends ActionAnimation {
    public AttackAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends AttackAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
    }
}
