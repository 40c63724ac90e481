// Stand-in for Epic Fight's Joint (Epic Fight isn't available here): a named joint with its bind transform
// relative to its parent.
package yesman.epicfight.api.animation;

import javax.annotation.Nullable;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    private final String name;
    @Nullable private final Joint parent;
    private final OpenMatrix4f localTransform;

    public Joint(String name, @Nullable Joint parent, OpenMatrix4f localTransform) {
        this.name = name;
        this.parent = parent;
        this.localTransform = localTransform;
    }

    public String getName() { return name; }
    @Nullable public Joint getParent() { return parent; }

    /** A copy, so that callers may change it freely. */
    public OpenMatrix4f getLocalTransform() { return new OpenMatrix4f(localTransform); }
}
