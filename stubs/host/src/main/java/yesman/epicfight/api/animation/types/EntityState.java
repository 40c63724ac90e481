// Stand-in for Epic Fight's EntityState (Epic Fight isn't available here): the state flags of a patch, read from
// its playing animation at the elapsed time (or each factor's default when nothing plays).
package yesman.epicfight.api.animation.types;

import javax.annotation.Nullable;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class EntityState {
    public static class StateFactor<T> {
        private final String name;
        private final T defaultValue;

        public StateFactor(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }
        public T defaultValue() { return defaultValue; }
        @Override public String toString() { return name; }
    }

    public static final StateFactor<Boolean> TURNING_LOCKED = new StateFactor<>("turningLocked", false);
    public static final StateFactor<Boolean> MOVEMENT_LOCKED = new StateFactor<>("movementLocked", false);
    public static final StateFactor<Boolean> COMBO_ATTACKS_DOABLE = new StateFactor<>("comboAttacksDoable", true);
    public static final StateFactor<Boolean> SKILL_EXECUTABLE = new StateFactor<>("skillExecutable", true);
    public static final StateFactor<Boolean> INACTION = new StateFactor<>("inaction", false);
    public static final StateFactor<Boolean> UPDATE_LIVING_MOTION = new StateFactor<>("updateLivingMotion", true);

    @Nullable private final DynamicAnimation animation;
    private final LivingEntityPatch<?> patch;
    private final float time;

    public EntityState(@Nullable DynamicAnimation animation, LivingEntityPatch<?> patch, float time) {
        this.animation = animation;
        this.patch = patch;
        this.time = time;
    }

    public <T> T getState(StateFactor<T> factor) {
        return animation == null ? factor.defaultValue() : animation.getState(factor, patch, time);
    }

    public boolean turningLocked() { return getState(TURNING_LOCKED); }
    public boolean movementLocked() { return getState(MOVEMENT_LOCKED); }
    public boolean canBasicAttack() { return getState(COMBO_ATTACKS_DOABLE); }
    public boolean canUseSkill() { return getState(SKILL_EXECUTABLE); }
    public boolean inaction() { return getState(INACTION); }
}
