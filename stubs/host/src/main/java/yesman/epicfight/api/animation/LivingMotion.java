// Stand-in for Epic Fight's LivingMotion (Epic Fight isn't available here).
package yesman.epicfight.api.animation;

public interface LivingMotion {
    default boolean isSame(LivingMotion other) { return this == other; }
}
