// Stand-in for Epic Fight's TransformSheet (Epic Fight isn't available here): one joint's keyframes, sampled by
// linear interpolation of the translation.
package yesman.epicfight.api.animation;

import java.util.List;
import yesman.epicfight.api.utils.math.Vec3f;

public class TransformSheet {
    public static final TransformSheet EMPTY_SHEET = new TransformSheet(List.of());
    private final Keyframe[] keyframes;

    public TransformSheet(List<Keyframe> keyframes) { this.keyframes = keyframes.toArray(new Keyframe[0]); }

    public Keyframe[] getKeyframes() { return keyframes; }

    public float maxFrameTime() { return keyframes.length == 0 ? 0 : keyframes[keyframes.length - 1].time(); }

    /** A new vector; times outside the keyframes clamp to the first or last one. */
    public Vec3f getInterpolatedTranslation(float time) {
        if (keyframes.length == 0) return new Vec3f();
        if (time <= keyframes[0].time()) return keyframes[0].transform().translation().copy();
        for (int i = 1; i < keyframes.length; i++) {
            Keyframe b = keyframes[i];
            if (time <= b.time()) {
                Keyframe a = keyframes[i - 1];
                float span = b.time() - a.time(), t = span <= 0 ? 1 : (time - a.time()) / span;
                Vec3f va = a.transform().translation(), vb = b.transform().translation();
                return new Vec3f(va.x + (vb.x - va.x) * t, va.y + (vb.y - va.y) * t, va.z + (vb.z - va.z) * t);
            }
        }
        return keyframes[keyframes.length - 1].transform().translation().copy();
    }
}
