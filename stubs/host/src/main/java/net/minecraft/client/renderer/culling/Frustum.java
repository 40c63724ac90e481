// Stand-in for Minecraft's Frustum (the game isn't available here): everything is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /**
     * Always true here, unlike Minecraft's test against the view planes.
     */
    public boolean isVisible(AABB box) { return true; }
}
