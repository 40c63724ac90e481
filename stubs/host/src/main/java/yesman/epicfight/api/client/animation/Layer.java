// Stand-in for Epic Fight's client Layer (Epic Fight isn't available here): an animation player; the base layer
// also has one sub-layer per priority. Here every animation plays on the base layer, so sub-layers stay off.
package yesman.epicfight.api.client.animation;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import yesman.epicfight.api.animation.AnimationPlayer;

public class Layer {
    public enum Priority { LOWEST, LOW, MIDDLE, HIGH, HIGHEST }
    public enum LayerType { BASE_LAYER, COMPOSITE_LAYER }

    public final AnimationPlayer animationPlayer;
    private final Map<Priority, Layer> compositeLayers = new EnumMap<>(Priority.class);
    private final boolean off;

    /** Host: the base layer over the given player, with its (off) priority sub-layers. */
    public static Layer base(AnimationPlayer player) {
        Layer base = new Layer(player, false);
        for (Priority p : Priority.values()) base.compositeLayers.put(p, new Layer(new AnimationPlayer(), true));
        return base;
    }

    private Layer(AnimationPlayer animationPlayer, boolean off) {
        this.animationPlayer = animationPlayer;
        this.off = off;
    }

    @Nullable public Layer getLayer(Priority priority) { return compositeLayers.get(priority); }
    public boolean isOff() { return off; }
}
