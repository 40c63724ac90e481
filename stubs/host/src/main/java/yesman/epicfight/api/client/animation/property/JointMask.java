// Stand-in for Epic Fight's JointMask (Epic Fight isn't available here): one joint a layer leaves to the layers below.
package yesman.epicfight.api.client.animation.property;

import java.util.Set;

public record JointMask(String joint) {
    public static JointMask of(String joint) { return new JointMask(joint); }

    public record JointMaskSet(Set<JointMask> masks) {
        public static JointMaskSet of(JointMask... masks) { return new JointMaskSet(Set.of(masks)); }
    }
}
