// Stand-in for Epic Fight's AnimationPlayer (Epic Fight isn't available here): the playing animation and its
// clock. play() starts a link animation for the transition time, then the animation itself at elapsed 0; each
// tick advances the elapsed time by 1/20 s times the play speed; a non-repeating animation ends at its total time
// (isEnd() is true for that tick) and the player goes back to empty on the next tick.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.LinkAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AnimationPlayer {
    private AssetAccessor<? extends DynamicAnimation> play = Animations.EMPTY_ANIMATION;
    private AnimationManager.AnimationAccessor<? extends StaticAnimation> real = Animations.EMPTY_ANIMATION;
    private float elapsedTime, prevElapsedTime;
    private boolean end;

    public AssetAccessor<? extends DynamicAnimation> getAnimation() { return play; }
    public AssetAccessor<? extends StaticAnimation> getRealAnimation() { return real; }
    public float getElapsedTime() { return elapsedTime; }
    public float getPrevElapsedTime() { return prevElapsedTime; }
    public boolean isEmpty() { return real == Animations.EMPTY_ANIMATION; }
    public boolean isEnd() { return isEmpty() || end; }

    /** Host: starts the animation behind a link of its transition time plus the modifier. */
    public void play(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float transitionTimeModifier) {
        real = animation;
        float link = animation.get().getTransitionTime() + transitionTimeModifier;
        play = link > 0 ? new LinkAnimation(animation, link).getAccessor() : animation;
        elapsedTime = prevElapsedTime = 0;
        end = false;
    }

    /** Host: back to the empty animation. */
    public void stop() {
        play = real = Animations.EMPTY_ANIMATION;
        elapsedTime = prevElapsedTime = 0;
        end = false;
    }

    /** Host: one game tick. */
    public void tick(LivingEntityPatch<?> patch) {
        if (isEmpty()) return;
        if (end) { stop(); return; }
        StaticAnimation animation = real.get();
        DynamicAnimation current = play.get();
        prevElapsedTime = elapsedTime;
        elapsedTime += 0.05F * animation.getPlaySpeed(patch, current);
        if (current.isLinkAnimation()) {
            animation.linkTick(patch, play);
            if (elapsedTime >= current.getTotalTime()) {
                play = real;
                elapsedTime = prevElapsedTime = 0;
            }
            return;
        }
        float total = animation.getTotalTime();
        if (animation.isRepeat()) {
            if (total > 0 && elapsedTime >= total) { elapsedTime %= total; prevElapsedTime = Math.min(prevElapsedTime, elapsedTime); }
        } else if (elapsedTime >= total) {
            elapsedTime = total;
            end = true;
        }
        animation.tick(patch);
    }
}
