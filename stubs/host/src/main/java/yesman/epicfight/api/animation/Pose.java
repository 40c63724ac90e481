// Stand-in for Epic Fight's Pose (Epic Fight isn't available here): joint name -> transform at one moment.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

public class Pose {
    private final Map<String, JointTransform> joints = new HashMap<>();

    public Map<String, JointTransform> getJointTransformData() { return joints; }

    public void putJointData(String name, JointTransform transform) { joints.put(name, transform); }

    /** The joint's transform, or a fresh identity transform (not stored) when the pose lacks it. */
    public JointTransform orElseEmpty(String name) {
        JointTransform t = joints.get(name);
        return t != null ? t : JointTransform.empty();
    }
}
