// Stand-in for Epic Fight's AnimationClip (Epic Fight isn't available here): per-joint transform sheets and a
// clip length.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

public class AnimationClip {
    private final Map<String, TransformSheet> jointTransforms = new HashMap<>();
    private float clipTime;

    public AnimationClip() {}
    public AnimationClip(float clipTime) { this.clipTime = clipTime; }

    public void addJointTransform(String joint, TransformSheet sheet) {
        jointTransforms.put(joint, sheet);
        clipTime = Math.max(clipTime, sheet.maxFrameTime());
    }

    public Map<String, TransformSheet> getJointTransforms() { return jointTransforms; }
    public float getClipTime() { return clipTime; }

    /** Keyframes are kept as loaded (already baked); nothing to do here. */
    public void bakeKeyframes() {}

    public Pose getPoseInTime(float time) {
        Pose pose = new Pose();
        jointTransforms.forEach((joint, sheet) ->
                pose.putJointData(joint, JointTransform.translation(sheet.getInterpolatedTranslation(time))));
        return pose;
    }
}
