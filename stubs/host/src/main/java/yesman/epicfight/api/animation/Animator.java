// Stand-in for Epic Fight's Animator (Epic Fight isn't available here): a patch's animation player, ticked by
// its patch.
package yesman.epicfight.api.animation;

import javax.annotation.Nullable;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class Animator {
    protected final LivingEntityPatch<?> entitypatch;
    protected final AnimationPlayer animationPlayer = new AnimationPlayer();

    public Animator(LivingEntityPatch<?> entitypatch) { this.entitypatch = entitypatch; }

    public void playAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float transitionTimeModifier) {
        animationPlayer.play(animation, transitionTimeModifier);
    }

    /** Stops the animation if it is the one playing (or being linked into). */
    public void stopPlaying(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        if (animationPlayer.getRealAnimation().equals(animation)) animationPlayer.stop();
    }

    /** The player running the animation; the main player when none runs it or animation is null. */
    public AnimationPlayer getPlayerFor(@Nullable AssetAccessor<? extends DynamicAnimation> animation) { return animationPlayer; }

    public Pose getPose(float partialTicks) {
        float time = animationPlayer.getPrevElapsedTime() + (animationPlayer.getElapsedTime() - animationPlayer.getPrevElapsedTime()) * partialTicks;
        return animationPlayer.getAnimation().get().getPoseByTime(entitypatch, time, partialTicks);
    }

    /** Host: one game tick. */
    public void tick() { animationPlayer.tick(entitypatch); }
}
