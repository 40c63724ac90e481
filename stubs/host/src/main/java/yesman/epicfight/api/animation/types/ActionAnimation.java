// Stand-in for Epic Fight's ActionAnimation (Epic Fight isn't available here): an animation that takes over the
// entity: by default it locks movement, turning, combos and skills and marks inaction for its whole length.
// Its root path (getCoord) moves the entity while it plays.
package yesman.epicfight.api.animation.types;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.property.MoveCoordFunctions;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class ActionAnimation extends StaticAnimation {
    protected final float postDelay;

    public ActionAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends ActionAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        this(transitionTime, 0.0F, accessor, armature);
    }

    public ActionAnimation(float transitionTime, float postDelay, AnimationManager.AnimationAccessor<? extends ActionAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, false, accessor, armature);
        this.postDelay = postDelay;
        stateSpectrumBlueprint.newTimePair(0.0F, Float.MAX_VALUE)
                .addState(EntityState.MOVEMENT_LOCKED, true).addState(EntityState.TURNING_LOCKED, true)
                .addState(EntityState.UPDATE_LIVING_MOTION, false).addState(EntityState.INACTION, true)
                .addState(EntityState.COMBO_ATTACKS_DOABLE, false).addState(EntityState.SKILL_EXECUTABLE, false);
    }

    /** The root path that moves the entity (in Root joint space); none by default. */
    public TransformSheet getCoord() { return TransformSheet.EMPTY_SHEET; }

    /** Pose hook: lets the animation correct its Root joint; called from getPoseByTime through modifyPose. */
    public void correctRootJoint(DynamicAnimation animation, Pose pose, LivingEntityPatch<?> entity, float time, float partial) {}

    public void modifyPose(DynamicAnimation animation, Pose pose, LivingEntityPatch<?> entity, float time, float partial) {
        correctRootJoint(animation, pose, entity, time, partial);
    }

    @Override
    public Pose getPoseByTime(LivingEntityPatch<?> patch, float time, float partialTicks) {
        Pose pose = super.getPoseByTime(patch, time, partialTicks);
        modifyPose(this, pose, patch, time, partialTicks);
        return pose;
    }

    /** Moves the entity along getCoord between the previous and the current elapsed time (players on their
     *  client side, other entities on the server side, as their movement is owned there; the host's server, which
     *  moves its player from the client's input, moves it here too). */
    @Override
    public void tick(LivingEntityPatch<?> patch) {
        super.tick(patch);
        TransformSheet coord = getCoord();
        LivingEntity entity = patch.getOriginal();
        if (coord == TransformSheet.EMPTY_SHEET || coord.getKeyframes().length < 2 || entity.isPassenger()) return;
        if (patch.isLogicalClient() && !(entity instanceof Player player && player.isLocalPlayer())) return;
        AnimationPlayer clock = patch.getAnimator().getPlayerFor(getAccessor());
        if (clock == null || !getAccessor().equals(clock.getRealAnimation()) || clock.getAnimation().get().isLinkAnimation()) return;
        Vec3f delta = MoveCoordFunctions.MODEL_COORD.get(this, patch, coord, clock.getPrevElapsedTime(), clock.getElapsedTime());
        boolean vertical = getProperty(AnimationProperty.ActionAnimationProperty.MOVE_VERTICAL).orElse(false);
        entity.move(MoverType.SELF, new Vec3(delta.x, vertical ? delta.y : 0, delta.z));
    }
}
