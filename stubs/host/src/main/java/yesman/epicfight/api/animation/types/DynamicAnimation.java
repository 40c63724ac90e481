// Stand-in for Epic Fight's DynamicAnimation (Epic Fight isn't available here): the base of every animation.
package yesman.epicfight.api.animation.types;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class DynamicAnimation {
    public abstract AssetAccessor<? extends DynamicAnimation> getAccessor();
    public abstract AnimationClip getAnimationClip();
    @Nullable public abstract AssetAccessor<? extends Armature> getArmature();

    @Nullable public ResourceLocation getRegistryName() { return getAccessor().registryName(); }
    public boolean isLinkAnimation() { return false; }
    public boolean isRepeat() { return false; }
    public float getTotalTime() { return getAnimationClip().getClipTime(); }
    public Map<String, TransformSheet> getTransfroms() { return getAnimationClip().getJointTransforms(); }
    public Pose getRawPose(float time) { return getAnimationClip().getPoseInTime(time); }
    public Pose getPoseByTime(LivingEntityPatch<?> patch, float time, float partialTicks) { return getRawPose(time); }
    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) { return factor.defaultValue(); }
}
