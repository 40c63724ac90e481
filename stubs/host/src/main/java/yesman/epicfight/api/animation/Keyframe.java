// Stand-in for Epic Fight's Keyframe (Epic Fight isn't available here): a time and a joint transform.
package yesman.epicfight.api.animation;

public record Keyframe(float time, JointTransform transform) {}
