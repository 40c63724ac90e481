// Stand-in for Epic Fight's LivingEntityPatch (Epic Fight isn't available here): Epic Fight's state of a living
// entity: its animator (ticked by the host), the entity state read from the playing animation, target, model yaw.
package yesman.epicfight.world.capabilities.entitypatch;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public class LivingEntityPatch<T extends LivingEntity> {
    private boolean gravityOff;   // host: this patch switched its entity's gravity off
    protected final T original;
    protected final Animator animator;
    public LivingMotion currentLivingMotion = LivingMotions.IDLE;
    @Nullable protected LivingEntity target;
    protected boolean stunned;

    public LivingEntityPatch(T original) {
        this.original = original;
        this.animator = isLogicalClient() ? new ClientAnimator(this) : new Animator(this);
    }

    public T getOriginal() { return original; }
    public Animator getAnimator() { return animator; }
    /** Null on the server side. */
    @Nullable public ClientAnimator getClientAnimator() { return animator instanceof ClientAnimator c ? c : null; }
    /**
     * In this stub every entity gets the biped armature, whatever its type. Epic Fight gives each
     * patch the armature registered for its entity type.
     */
    public Armature getArmature() { return Armatures.BIPED.get(); }
    public boolean isLogicalClient() { return original.level() != null && original.level().isClientSide(); }

    public EntityState getEntityState() {
        AnimationPlayer player = animator.getPlayerFor(null);
        return new EntityState(player.getAnimation().get(), this, player.getElapsedTime());
    }

    public boolean isStunned() { return stunned; }
    /** Host: marks the entity stunned or not. */
    public void setStunned(boolean stunned) { this.stunned = stunned; }
    @Nullable public LivingEntity getTarget() { return target; }
    /** Host: sets the entity's combat target. */
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    /** The model's yaw in degrees. */
    public float getYRot() { return original.getYRot(); }

    /** Model-to-entity rotation: the model yaw about Y (the model faces -Z before the renderer's 180 degree turn). */
    public OpenMatrix4f getModelMatrix(float partialTicks) { return new OpenMatrix4f().rotateDeg(-getYRot(), Vec3f.Y_AXIS); }

    /** Plays here and, on the server side, on the client-side patches of the same entity (same UUID). */
    public void playAnimationSynchronized(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float transitionTimeModifier) {
        animator.playAnimation(animation, transitionTimeModifier);
        if (!isLogicalClient()) EpicFightCapabilities.clientMirrorsOf(this).forEach(p -> p.animator.playAnimation(animation, transitionTimeModifier));
    }

    public void stopPlaying(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        animator.stopPlaying(animation);
        if (!isLogicalClient()) EpicFightCapabilities.clientMirrorsOf(this).forEach(p -> p.animator.stopPlaying(animation));
    }

    /** Host: one game tick: advances the animator and updates the living motion from the movement. */
    public void tick() {
        animator.tick();
        // the playing action animation's no-gravity window switches the entity's gravity off
        AnimationPlayer clock = animator.getPlayerFor(null);
        boolean off = !clock.isEmpty() && !clock.getAnimation().get().isLinkAnimation() && clock.getRealAnimation().get() instanceof ActionAnimation a
                && a.getProperty(AnimationProperty.ActionAnimationProperty.NO_GRAVITY_TIME).map(w -> w.isTimeInPairs(clock.getElapsedTime())).orElse(false);
        if (off || gravityOff) original.setNoGravity(gravityOff = off);
        if (getEntityState().getState(EntityState.UPDATE_LIVING_MOTION)) {
            var motion = original.getDeltaMovement();
            boolean moving = motion.x * motion.x + motion.z * motion.z > 1.0E-4;
            // This stub only produces idle, walk and run. It moves off idle when the squared
            // horizontal speed is above 1.0E-4 (0.01 blocks per tick), and picks run over walk by
            // sprinting. Epic Fight's patches also switch to motions such as falling, sneaking,
            // swimming and riding.
            currentLivingMotion = !moving ? LivingMotions.IDLE : original.isSprinting() ? LivingMotions.RUN : LivingMotions.WALK;
        }
    }
}
