// Stand-in for Epic Fight's AnimationProperty (Epic Fight isn't available here): typed property keys of
// animations, only those the mod sets.
package yesman.epicfight.api.animation.property;

import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AnimationProperty<T> {
    private final String name;

    protected AnimationProperty(String name) { this.name = name; }
    @Override public String toString() { return name; }

    /** Turns a coordinate sheet's travel between two times into a world-space offset. */
    @FunctionalInterface
    public interface MoveCoordGetter {
        Vec3f get(DynamicAnimation animation, LivingEntityPatch<?> patch, TransformSheet sheet, float from, float to);
    }

    public static class ActionAnimationProperty<T> extends AnimationProperty<T> {
        public static final ActionAnimationProperty<Boolean> MOVE_VERTICAL = new ActionAnimationProperty<>("move_vertical");
        public static final ActionAnimationProperty<Boolean> MOVE_ON_LINK = new ActionAnimationProperty<>("move_on_link");
        public static final ActionAnimationProperty<Boolean> STOP_MOVEMENT = new ActionAnimationProperty<>("stop_movement");
        public static final ActionAnimationProperty<Boolean> AFFECT_SPEED = new ActionAnimationProperty<>("affect_speed");
        public static final ActionAnimationProperty<TimePairList> NO_GRAVITY_TIME = new ActionAnimationProperty<>("no_gravity_time");
        public static final ActionAnimationProperty<TimePairList> MOVE_TIME = new ActionAnimationProperty<>("move_time");

        private ActionAnimationProperty(String name) { super(name); }
    }
}
