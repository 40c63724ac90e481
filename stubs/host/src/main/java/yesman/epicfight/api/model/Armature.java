// Stand-in for Epic Fight's Armature (Epic Fight isn't available here): a joint tree looked up by name.
package yesman.epicfight.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public class Armature {
    private final Map<String, Joint> joints = new LinkedHashMap<>();

    /** Host: adds a joint whose bind transform is a translation from its parent. */
    public Armature joint(String name, @Nullable String parent, float x, float y, float z) {
        joints.put(name, new Joint(name, parent == null ? null : joints.get(parent), OpenMatrix4f.createTranslation(x, y, z)));
        return this;
    }

    @Nullable public Joint searchJointByName(String name) { return joints.get(name); }

    /** Model-space transform of the joint in the pose: each joint's bind transform from the root down, each
     *  followed by that joint's translation in the pose. */
    public OpenMatrix4f getBindedTransformFor(Pose pose, Joint joint) {
        List<Joint> chain = new ArrayList<>();
        for (Joint j = joint; j != null; j = j.getParent()) chain.add(0, j);
        OpenMatrix4f result = new OpenMatrix4f();
        for (Joint j : chain) {
            Vec3f t = pose.orElseEmpty(j.getName()).translation();
            result.mulBack(j.getLocalTransform()).mulBack(OpenMatrix4f.createTranslation(t.x, t.y, t.z));
        }
        return result;
    }
}
