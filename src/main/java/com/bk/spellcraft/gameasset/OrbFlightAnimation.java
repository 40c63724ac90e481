/*
 * Plays a bipedal cast clip starting part-way in, mapping local time to source time with an
 * optional freeze point. After loading, rebuildMovement turns the clip's Root joint path into two
 * things: a movement sheet of horizontal travel and non-negative height, and a no-gravity window
 * snapped to 1/20 s steps. correctRootJoint then strips those same parts from the posed Root so
 * the two do not add up. getPlaySpeed drops to zero once the hold time is reached, freezing the
 * pose. recoveryAt and entryHandoff return this for chaining; entryHandoff changes getTotalTime,
 * which rebuildMovement reads while loading.
 */
package com.bk.spellcraft.gameasset;

import java.util.ArrayList;
import java.util.TreeSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Keyframe;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.JsonAssetLoader;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * An action animation that plays an authored clip from a source offset,
 * optionally freezing at a hold time. Root movement and the no-gravity window
 * are derived from the clip's Root joint path.
 */
public class OrbFlightAnimation extends ActionAnimation {
    /**
     * Seconds of source clip skipped before local time zero.
     */
    private final float offset;
    /**
     * Local time at which the pose freezes; any negative value means no freeze.
     */
    private final float hold;
    private final boolean verticalMotion;
    /**
     * Offset added to Root positions once they are in model space, before they are split into
     * movement and pose.
     */
    private final Vec3f modelRootAlignment;
    /**
     * -1 means unset, and getTotalTime then ignores it.
     */
    private float entryHandoff = -1.0F;
    /**
     * Stays EMPTY_SHEET until rebuildMovement runs inside loadAnimation.
     */
    private TransformSheet movement = TransformSheet.EMPTY_SHEET;
    /**
     * Rotation-only part of the Root joint's local transform, used to take Root translations into
     * model space; modelToRoot is its inverse.
     */
    private OpenMatrix4f rootToModel;
    private OpenMatrix4f modelToRoot;

    public OrbFlightAnimation(AnimationManager.AnimationAccessor<StaticAnimation> self,
            String path, float offset, float hold, Vec3 alignment) {
        // Clips entered part-way blend in over 0.05 s, and clips from the start over 0.1 s;
        // vertical motion is on.
        this(self, path, offset, hold, alignment, offset > 0 ? 0.05F : 0.1F, true);
    }

    protected OrbFlightAnimation(AnimationManager.AnimationAccessor<StaticAnimation> self,
            String path, float offset, float hold, Vec3 alignment, float blend,
            boolean verticalMotion) {
        super(blend, actionAccessor(self),
                (yesman.epicfight.api.asset.AssetAccessor<? extends Armature>) Armatures.BIPED);
        this.verticalMotion = verticalMotion;
        // Bad values are rejected here, before any field is set. A hold anywhere in [-1, 0) is
        // accepted and means no freeze.
        if (!Float.isFinite(offset) || offset < 0 || !Float.isFinite(hold) || hold < -1
                || alignment == null || !Double.isFinite(alignment.x)
                || !Double.isFinite(alignment.y) || !Double.isFinite(alignment.z))
            throw new IllegalArgumentException("Invalid airborne cast source window/alignment");
        this.offset = offset;
        this.hold = hold;
        this.modelRootAlignment = new Vec3f(alignment);
        setResourceLocation("bks_spellcraft", path);
        // MOVE_VERTICAL follows verticalMotion so vertical Root travel is used only when it is
        // enabled.
        addProperty(AnimationProperty.ActionAnimationProperty.MOVE_VERTICAL, verticalMotion);
        addProperty(AnimationProperty.ActionAnimationProperty.MOVE_ON_LINK, false);
        addProperty(AnimationProperty.ActionAnimationProperty.STOP_MOVEMENT, true);
        addProperty(AnimationProperty.ActionAnimationProperty.AFFECT_SPEED, false);
        // Turning is not locked during this animation.
        this.stateSpectrumBlueprint.removeState(EntityState.TURNING_LOCKED);
    }

    /**
     * Reuses the caller's accessor as an action-animation accessor through an unchecked cast, so
     * the super constructor accepts it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static AnimationManager.AnimationAccessor<? extends ActionAnimation> actionAccessor(
            AnimationManager.AnimationAccessor self) { return self; }

    /** Clears the combo and skill states and keeps them unavailable until
     * {@code localChain}. */
    public OrbFlightAnimation recoveryAt(float localChain) {
        // Zero is allowed. It removes the combo and skill states without adding a time pair.
        if (!Float.isFinite(localChain) || localChain < 0)
            throw new IllegalArgumentException("Invalid airborne cast recovery time");
        this.stateSpectrumBlueprint.removeState(EntityState.COMBO_ATTACKS_DOABLE)
                .removeState(EntityState.SKILL_EXECUTABLE);
        if (localChain > 0) this.stateSpectrumBlueprint.newTimePair(0, localChain)
                .addState(EntityState.COMBO_ATTACKS_DOABLE, false)
                .addState(EntityState.SKILL_EXECUTABLE, false);
        return this;
    }

    /**
     * rebuildMovement runs after either loading path and throws if the loaded clip has no Root
     * track.
     */
    @Override
    public void loadAnimation() {
        // Dedicated servers load every joint of the clip instead of using the
        // client loading path.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            animationClip = AnimationManager.getInstance().loadAnimationClip(this,
                    JsonAssetLoader::loadAllJointsClipForAnimation);
            if (animationClip != null) animationClip.bakeKeyframes();
        } else {
            super.loadAnimation();
        }
        rebuildMovement();
    }

    /**
     * Negative local times count as zero. With offset 0.4 and hold 0.3, local 0.5 maps to 0.7,
     * held at the freeze point; with hold -1 it maps to 0.9.
     */
    public float sourceTime(float localTime) {
        float source = offset + Math.max(0, localTime);
        return hold < 0 ? source : offset + Math.min(Math.max(0, localTime), hold);
    }

    @Override
    public Pose getPoseByTime(LivingEntityPatch<?> patch, float localTime, float partial) {
        // Sample the clip at the source time mapped from the local time.
        Pose pose = getRawPose(sourceTime(localTime));
        // Pose modifiers get the local time, not the source time.
        modifyPose(this, pose, patch, localTime, partial);
        return pose;
    }

    /** Keeps the animation running until at least shortly after the given
     * handoff time. */
    public OrbFlightAnimation entryHandoff(float time) {
        this.entryHandoff = time;
        return this;
    }

    /**
     * The skipped offset is taken out of the clip length, with a floor of 0.05 s. For a 1.0 s clip
     * with offset 0.4 this gives 0.6; a handoff at 0.8 stretches it to 0.85.
     */
    @Override
    public float getTotalTime() {
        float base = Math.max(0.05F, super.getTotalTime() - offset);
        return entryHandoff >= 0 ? Math.max(base, entryHandoff + 0.05F) : base;
    }

    public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) {
        // Link animations and animations without a hold always play at normal speed.
        if (hold < 0 || animation.isLinkAnimation()) return 1;
        AnimationPlayer player = patch.getAnimator().getPlayerFor(getAccessor());
        // The 1e-5 tolerance lets the freeze begin even when the elapsed time lands just below
        // hold.
        return player != null && player.getElapsedTime() >= hold - 1.0e-5F ? 0 : 1;
    }

    public yesman.epicfight.api.animation.TransformSheet getCoord() {
        // The clip getter's result is not used; the sheet returned is whatever rebuildMovement
        // last stored.
        getAnimationClip();
        return movement;
    }

    /**
     * The test maps the movement's first sample back to model space; since heights there were
     * clamped to zero or more, it is positive only when the path begins in the air.
     */
    @Override public void linkTick(LivingEntityPatch<?> entity,
            yesman.epicfight.api.asset.AssetAccessor<? extends DynamicAnimation> next) {
        // When the movement starts above the ground, cancel vertical velocity
        // during the link.
        if (verticalMotion && rootToModel != null && movement != TransformSheet.EMPTY_SHEET
                && OpenMatrix4f.transform3v(rootToModel,
                        movement.getInterpolatedTranslation(0), null).y > 1.0e-5F) {
            LivingEntity living = entity.getOriginal();
            var motion = living.getDeltaMovement();
            living.setDeltaMovement(motion.x, 0, motion.z);
        }
        super.linkTick(entity, next);
    }

    public void correctRootJoint(DynamicAnimation animation, Pose pose,
            LivingEntityPatch<?> entity, float localTime, float partial) {
        // Only this animation's own pose is corrected, and only after rebuildMovement has built
        // the matrices.
        if (animation != this || rootToModel == null || modelToRoot == null) return;
        var root = pose.orElseEmpty("Root").translation();
        var model = OpenMatrix4f.transform3v(rootToModel,
                root, null).add(modelRootAlignment);
        // Keep only the vertical part of the aligned Root translation; with
        // vertical motion it is limited to at most zero.
        model.set(0, verticalMotion ? Math.min(0, model.y) : model.y, 0);
        // X and Z are dropped because the movement sheet carries the horizontal travel. Any height
        // the movement sheet already supplies is left out of the pose.
        root.set(OpenMatrix4f.transform3v(modelToRoot, model, null));
    }

    private Vec3f modelPoint(TransformSheet sheet, float sourceTime) {
        return OpenMatrix4f.transform3v(rootToModel,
                sheet.getInterpolatedTranslation(sourceTime), null)
                .add(modelRootAlignment);
    }

    /**
     * Builds the movement keyframes in local time. Sample times are the start, the end, the end of
     * the played source, and every Root keyframe inside the window. Height zero-crossings are
     * added so the ground contact is sampled exactly.
     */
    @SuppressWarnings("unchecked")
    private void rebuildMovement() {
        var transform = (TransformSheet) getTransfroms().get("Root");
        Joint root = ((yesman.epicfight.api.model.Armature) getArmature().get())
                .searchJointByName("Root");
        if (transform == null || transform.getKeyframes().length == 0 || root == null)
            throw new IllegalStateException("Airborne cast needs an authored Root path");
        rootToModel = new OpenMatrix4f(root.getLocalTransform()).removeTranslation();
        modelToRoot = OpenMatrix4f.invert(rootToModel, null);
        // sourceEnd cannot pass the last Root keyframe, even when the local duration (which can be
        // stretched by entryHandoff) would map further.
        float localDuration = getTotalTime(), sourceEnd = Math.min(transform.maxFrameTime(),
                sourceTime(localDuration));
        if (offset > transform.maxFrameTime() + 1.0e-5F)
            throw new IllegalStateException("Airborne cast offset exceeds its authored Root path");
        TreeSet<Float> times = new TreeSet<>();
        times.add(0F);
        times.add(localDuration);
        times.add(Math.max(0, sourceEnd - offset));
        // Include every Root keyframe inside the played source window.
        for (Keyframe keyframe : transform.getKeyframes())
            if (keyframe.time() > offset && keyframe.time() < sourceEnd)
                times.add(keyframe.time() - offset);
        // Add the times where the Root height crosses zero.
        java.util.ArrayList<Float> baseline = new java.util.ArrayList<>(times);
        for (int i = 1; i < baseline.size(); i++) {
            float t0 = baseline.get(i - 1), t1 = baseline.get(i);
            float y0 = modelPoint(transform, sourceTime(t0)).y,
                    y1 = modelPoint(transform, sourceTime(t1)).y;
            if (y0 < 0 && y1 > 0 || y0 > 0 && y1 < 0)
                times.add(t0 + (t1 - t0) * (-y0) / (y1 - y0));
        }
        java.util.ArrayList<Keyframe> keyframes = new java.util.ArrayList<>();
        // previous and previousY track the last sample, so each loop step looks at one segment;
        // the first step is the zero-length segment at 0.
        float previous = 0, flightStart = Float.POSITIVE_INFINITY, flightEnd = -1,
                previousY = modelPoint(transform, sourceTime(0)).y;
        for (float time : times) {
            Vec3f point = modelPoint(transform, sourceTime(time));
            // A segment counts as airborne if either end is above ground. flightStart is the
            // earliest such segment start, and flightEnd is the latest such segment end.
            if (point.y > 1.0e-5F || previousY > 1.0e-5F) {
                flightStart = Math.min(flightStart, previous);
                flightEnd = time;
            }
            previous = time;
            previousY = point.y;
            // Heights below ground go to the pose, through correctRootJoint, and never to the
            // movement; without vertical motion the movement stays flat.
            point.y = verticalMotion ? Math.max(0, point.y) : 0;
            Vec3f entity = OpenMatrix4f.transform3v(modelToRoot, point, null);
            keyframes.add(new Keyframe(time, JointTransform.translation(entity)));
        }
        movement = new TransformSheet(keyframes);
        if (verticalMotion && flightEnd >= 0) {
            // The window widens outward to 1/20 s steps, plus one more step at the end. Flight
            // from 0.23 to 0.61 gives floor(4.6)/20 = 0.2 to ceil(12.2)/20 + 0.05 = 0.7. The 1e-5
            // keeps exact steps such as 0.25 from shifting.
            float start = (float) (Math.floor(flightStart * 20 + 1e-5) / 20),
                    end = (float) (Math.ceil(flightEnd * 20 - 1e-5) / 20) + 0.05F;
            // If the held pose is above the ground, gravity stays off until
            // the animation ends.
            if (hold >= 0 && modelPoint(transform, sourceTime(hold)).y > 1.0e-5F)
                end = Float.MAX_VALUE;
            addProperty(AnimationProperty.ActionAnimationProperty.NO_GRAVITY_TIME,
                    TimePairList.create(new float[]{start, end}));
        }
    }
}
