// Stand-in for Epic Fight's JointTransform (Epic Fight isn't available here): a joint's translation in a pose.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Only a translation is held here; Epic Fight's transform also holds a rotation and a scale.
 */
public class JointTransform {
    private final Vec3f translation;

    private JointTransform(Vec3f translation) { this.translation = translation; }

    public static JointTransform translation(Vec3f v) { return new JointTransform(v.copy()); }
    public static JointTransform empty() { return new JointTransform(new Vec3f()); }

    /** The live translation vector: changing it changes this transform. */
    public Vec3f translation() { return translation; }
}
