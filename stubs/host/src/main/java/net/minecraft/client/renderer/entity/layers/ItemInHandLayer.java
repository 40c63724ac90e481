// Stand-in for Minecraft's ItemInHandLayer (the game isn't available here): the layer of a humanoid's model that draws
// its held items; drawing is inert, the items it drew are recorded.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer {
    /** Host: the items drawn by the last render, by arm. */
    public final Map<HumanoidArm, ItemStack> drawn = new EnumMap<>(HumanoidArm.class);

    /** Draws the main-hand item at the right arm and the off-hand item at the left (a right-handed model). */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, LivingEntity entity) {
        drawn.clear();
        // The main-hand item always goes to the right arm here, while Minecraft picks the arm from
        // the entity's main arm, so a left-handed entity swaps them.
        renderArmWithItem(entity, entity.getMainHandItem(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffers, light);
        renderArmWithItem(entity, entity.getOffhandItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffers, light);
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack item, ItemDisplayContext context, HumanoidArm arm,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (item.isEmpty()) return;
        drawn.put(arm, item);
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, item, context, arm == HumanoidArm.LEFT, poseStack, buffers,
                entity.level(), light, OverlayTexture.NO_OVERLAY, entity.getId());
    }
}
