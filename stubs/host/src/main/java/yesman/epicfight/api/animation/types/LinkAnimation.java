// Stand-in for Epic Fight's link animation (Epic Fight isn't available here): the transition that plays for the
// next animation's transition time before it starts; it carries that animation's states and pose at time 0.
package yesman.epicfight.api.animation.types;

import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class LinkAnimation extends DynamicAnimation {
    private final AnimationManager.AnimationAccessor<? extends StaticAnimation> next;
    private final AnimationClip clip;
    private final AssetAccessor<LinkAnimation> self = new AssetAccessor<>() {
        @Override public LinkAnimation get() { return LinkAnimation.this; }
        @Override public ResourceLocation registryName() { return next.registryName(); }
    };

    public LinkAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> next, float totalTime) {
        this.next = next;
        this.clip = new AnimationClip(totalTime);
    }

    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getNextAnimation() { return next; }
    @Override public AssetAccessor<LinkAnimation> getAccessor() { return self; }
    @Override public AnimationClip getAnimationClip() { return clip; }
    @Override public AssetAccessor<? extends Armature> getArmature() { return next.get().getArmature(); }
    @Override public boolean isLinkAnimation() { return true; }

    @Override
    public Pose getPoseByTime(LivingEntityPatch<?> patch, float time, float partialTicks) {
        // The time argument is ignored, so the pose stays at the next animation's frame at time 0
        // for the whole link; Epic Fight's link animation instead blends from the previous pose
        // toward that frame over the transition.
        return next.get().getPoseByTime(patch, 0.0F, partialTicks);
    }

    @Override
    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) {
        return next.get().getState(factor, patch, 0.0F);
    }
}
