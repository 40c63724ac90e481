// Stand-in for Epic Fight's ClientAnimationProperties (Epic Fight isn't available here): the client layering keys.
package yesman.epicfight.api.client.animation.property;

import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.client.animation.Layer;

public final class ClientAnimationProperties {
    public static final AnimationProperty<Layer.LayerType> LAYER_TYPE = new AnimationProperty<>("layer_type") {};
    public static final AnimationProperty<Layer.Priority> PRIORITY = new AnimationProperty<>("priority") {};
    public static final AnimationProperty<JointMaskEntry> JOINT_MASK = new AnimationProperty<>("joint_mask") {};

    private ClientAnimationProperties() {}
}
