// Stand-in for Iron's Spellbooks' LightningLanceRenderer (the add-on isn't available here): draws nothing, counts the lance models drawn.
package io.redspace.ironsspellbooks.entity.spells.lightning_lance;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Draws nothing and only counts renderModel calls, unlike Iron's Spellbooks.
 */
public final class LightningLanceRenderer {
    private static int rendered;

    private LightningLanceRenderer() {
    }

    public static void renderModel(PoseStack poseStack, MultiBufferSource buffers, int animationTick) {
        rendered++;
    }

    /** How many lance models were drawn so far. */
    public static int rendered() {
        return rendered;
    }
}
