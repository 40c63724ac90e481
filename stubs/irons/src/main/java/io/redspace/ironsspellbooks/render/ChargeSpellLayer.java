// Stand-in for Iron's Spellbooks' ChargeSpellLayer (the add-on isn't available here): the layer draw call the mod's mixin hooks; draws nothing.
package io.redspace.ironsspellbooks.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public final class ChargeSpellLayer {
    private ChargeSpellLayer() {
    }

    public static void handleRender(PoseStack poseStack, MultiBufferSource buffers, int light, LivingEntity entity,
                                    String spellId, boolean leftHand) {
    }
}
