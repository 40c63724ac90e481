// Stand-in for Epic Fight's ClientAnimator (Epic Fight isn't available here): the animator of client-side
// patches, whose main player is the base layer's.
package yesman.epicfight.api.client.animation;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class ClientAnimator extends Animator {
    public final Layer baseLayer = Layer.base(animationPlayer);

    public ClientAnimator(LivingEntityPatch<?> entitypatch) { super(entitypatch); }

    public LivingMotion currentMotion() { return entitypatch.currentLivingMotion; }
}
