// Stand-in for Epic Fight's LivingMotions (Epic Fight isn't available here): the motions the mod names.
package yesman.epicfight.api.animation;

public enum LivingMotions implements LivingMotion {
    IDLE, WALK, RUN, CHASE, SNEAK, KNEEL, SWIM, FLY, CREATIVE_FLY, CREATIVE_IDLE, JUMP, FALL, LANDING_RECOVERY
}
