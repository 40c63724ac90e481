// Stand-in for Epic Fight's StaticAnimation (Epic Fight isn't available here): a registered clip with its
// transition time, repeat flag, time-windowed states and properties; the clip loads on first use.
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.JsonAssetLoader;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class StaticAnimation extends DynamicAnimation {
    private static final Logger LOGGER = LoggerFactory.getLogger("EpicFight");
    protected final AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor;
    protected final AssetAccessor<? extends Armature> armature;
    protected final float transitionTime;
    protected final boolean isRepeat;
    protected final StateSpectrum.Blueprint stateSpectrumBlueprint = new StateSpectrum.Blueprint();
    protected final Map<AnimationProperty<?>, Object> properties = new HashMap<>();
    protected AnimationClip animationClip;
    private ResourceLocation resourceLocation;
    private boolean loadTried;

    public StaticAnimation(float transitionTime, boolean isRepeat,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, AssetAccessor<? extends Armature> armature) {
        this.transitionTime = transitionTime;
        this.isRepeat = isRepeat;
        this.accessor = accessor;
        this.armature = armature;
        setResourceLocation(accessor.registryName().getNamespace(), accessor.registryName().getPath());
    }

    /** The clip file is /assets/<namespace>/animmodels/animations/<path>.json. */
    public void setResourceLocation(String namespace, String path) {
        resourceLocation = ResourceLocation.fromNamespaceAndPath(namespace, "animmodels/animations/" + path + ".json");
    }

    public ResourceLocation getLocation() { return resourceLocation; }

    public void loadAnimation() {
        animationClip = AnimationManager.getInstance().loadAnimationClip(this, JsonAssetLoader::loadAllJointsClipForAnimation);
    }

    /** Host: gives the animation a ready clip (Epic Fight's own clips aren't available here). */
    public StaticAnimation presetClip(AnimationClip clip) { animationClip = clip; loadTried = true; return this; }

    @Override
    public AnimationClip getAnimationClip() {
        if (!loadTried) {
            loadTried = true;
            try {
                loadAnimation();
            } catch (RuntimeException e) {
                LOGGER.warn("Animation {} failed to load: {}", getRegistryName(), e.toString());
            }
        }
        if (animationClip == null) animationClip = new AnimationClip();
        return animationClip;
    }

    @Override public AnimationManager.AnimationAccessor<? extends StaticAnimation> getAccessor() { return accessor; }
    @Override public AssetAccessor<? extends Armature> getArmature() { return armature; }
    @Override public boolean isRepeat() { return isRepeat; }
    public float getTransitionTime() { return transitionTime; }

    public StateSpectrum.Blueprint newTimePair(float start, float end) { return stateSpectrumBlueprint.newTimePair(start, end); }
    public <T> StateSpectrum.Blueprint addState(EntityState.StateFactor<T> factor, T value) { return stateSpectrumBlueprint.addState(factor, value); }

    @Override
    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) {
        return stateSpectrumBlueprint.getState(factor, time);
    }

    public <V> StaticAnimation addProperty(AnimationProperty<V> property, V value) { properties.put(property, value); return this; }

    @SuppressWarnings("unchecked")
    public <V> Optional<V> getProperty(AnimationProperty<V> property) { return Optional.ofNullable((V) properties.get(property)); }

    /** Called each tick while this animation (not its link) plays, after the elapsed time advanced. */
    public void tick(LivingEntityPatch<?> patch) {}

    /** Called each tick while the link animation into this animation plays. */
    public void linkTick(LivingEntityPatch<?> patch, AssetAccessor<? extends DynamicAnimation> link) {}

    /** Speed factor for the elapsed time; animation is this or the link into it. */
    public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) { return 1.0F; }

    public Optional<JointMaskEntry> getJointMaskEntry(LivingEntityPatch<?> patch, boolean useCurrentMotion) { return Optional.empty(); }

    @Override public String toString() { return String.valueOf(getRegistryName()); }
}
