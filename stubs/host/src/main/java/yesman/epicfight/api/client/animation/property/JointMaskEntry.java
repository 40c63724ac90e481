// Stand-in for Epic Fight's JointMaskEntry (Epic Fight isn't available here): which joints a layered animation
// leaves to the layers below, per living motion; inert here (poses are not blended).
package yesman.epicfight.api.client.animation.property;

import java.util.HashMap;
import java.util.Map;
import yesman.epicfight.api.animation.LivingMotion;

public class JointMaskEntry {
    private final JointMask.JointMaskSet defaultMask;
    private final Map<LivingMotion, JointMask.JointMaskSet> masks;

    private JointMaskEntry(JointMask.JointMaskSet defaultMask, Map<LivingMotion, JointMask.JointMaskSet> masks) {
        this.defaultMask = defaultMask;
        this.masks = masks;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private JointMask.JointMaskSet defaultMask = JointMask.JointMaskSet.of();
        private final Map<LivingMotion, JointMask.JointMaskSet> masks = new HashMap<>();

        public Builder defaultMask(JointMask.JointMaskSet mask) { defaultMask = mask; return this; }
        public Builder mask(LivingMotion motion, JointMask.JointMaskSet mask) { masks.put(motion, mask); return this; }
        public JointMaskEntry create() { return new JointMaskEntry(defaultMask, masks); }
    }
}
