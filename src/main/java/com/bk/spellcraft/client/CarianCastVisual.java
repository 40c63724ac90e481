/*
 * For each player, finds whether an animation layer is playing a cue from the Carian slicer or
 * greatsword source-stage plan. It converts that cue's stage and elapsed time into a model phase
 * through the cast timings. Each frame it then draws the matching baked blade model on the hand's
 * blade frame. The Models subscriber registers the standalone models on the mod bus so render can
 * fetch them by location. sample is also read by CarianCastTrail, which uses only phase 0 results.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.CarianCastTimings;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.registry.SpellItems;
import com.bk.spellcraft.spell.CarianBladeGeometry;
import com.bk.spellcraft.spell.Spell;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders the cast visual: a conjured blade model placed on the casting hand's blade frame
 * during the Carian cast animations. Client-only.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class CarianCastVisual {
    private CarianCastVisual() {}

    /** A cast in progress: the casting hand, the blade model, the phase model variant, and the
     *  source stage plus its animation time. */
    record Blade(Spell.CastHand hand, String model, int phase, SourceStages.Stage stage, float time) {}

    /**
     * Example: "sword_32" at phase 0 gives bks_spellcraft:item/carian/cast_sword_32, and at phase
     * 2 gives cast_sword_32_p2.
     */
    private static ResourceLocation model(String name, int phase) {
        return ResourceLocation.fromNamespaceAndPath("bks_spellcraft",
                "item/carian/cast_" + name + (phase == 0 ? "" : "_p" + phase));
    }

    @EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Models {
        @SubscribeEvent
        public static void registerCarianCastModels(ModelEvent.RegisterAdditional event) {
            // Two names times phases 0–4 make ten models; phases produced by sample must stay in
            // this range to match a registered name.
            for (String name : new String[] { "sword_32", "greatsword_64" })
                for (int phase = 0; phase <= 4; phase++)
                    event.register(ModelResourceLocation.standalone(
                            model(name, phase)));
        }
    }

    /** Active cast stage and animation time, or {@code null}. */
    static Blade sample(LivingEntity entity, float partial) {
        // Search order is size, then hand, then layer, and the first layer yielding a non-negative
        // phase wins.
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) return null;
        for (boolean great : CastVisualLayers.BOTH_SIZES) for (Spell.CastHand hand : CastVisualLayers.HANDS) {
            SourceStages.Plan plan = SourceStages.of(great ? "carian_greatsword" : "carian_slicer",
                    hand == Spell.CastHand.RIGHT);
            if (plan == null) continue;
            for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
                Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
                if (layer.isOff()) continue;
                AnimationPlayer clock = layer.animationPlayer;
                // Skips layers with no player, a finished player, or a real animation that is not
                // an accessor.
                if (clock == null || clock.isEnd()
                        || !(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> accessor))
                    continue;
                SourceStages.Cue cue = SourceStages.cue(accessor);
                if (cue == null || !plan.stages().containsValue(cue.stage())) continue;
                // Returns null outright rather than trying other layers, so no blade is drawn
                // while IronProjectionOwnership claims the cast.
                if (IronProjectionOwnership.ownsCast(entity)) return null;
                CarianCastTimings.Spec timing = CarianCastTimings.of(cue.stage());
                if (timing == null) continue;
                boolean linking = ((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation();
                // Link animations contribute no elapsed time beyond the cue offset.
                float time = cue.offset() + (linking ? 0F
                        : Mth.lerp(partial, clock.getPrevElapsedTime(), clock.getElapsedTime()));
                int phase = timing.phase(time, linking);
                // A negative phase means no blade at this time, and the search moves on to other
                // layers.
                if (phase >= 0)
                    return new Blade(hand, great ? "greatsword_64" : "sword_32", phase,
                            cue.stage(), time);
            }
        }
        return null;
    }

    /** Draw (once per frame) the conjured blade on the blade frame of every player currently
     *  in a Carian cast phase. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        for (AbstractClientPlayer entity : mc.level.players()) {
            // Only living players within 64 blocks of the camera are sampled.
            if (!entity.isAlive() || entity.position().distanceToSqr(camera) > 64 * 64) continue;
            Blade blade = sample(entity, partial);
            if (blade == null) continue;
            Optional<CarianBladeGeometry.Frame> maybeFrame =
                    CarianBladeGeometry.frame(entity, blade.hand(), partial);
            if (maybeFrame.isEmpty()) continue;
            CarianBladeGeometry.Frame f = maybeFrame.get();
            Vec3 o = f.origin().subtract(camera);
            // JOML's 16-float set is column-major, so the frame axes become basis columns and the
            // camera-relative origin becomes the translation.
            Matrix4f matrix = new Matrix4f().set(
                    (float) f.x().x, (float) f.x().y, (float) f.x().z, 0F,
                    (float) f.y().x, (float) f.y().y, (float) f.y().z, 0F,
                    (float) f.z().x, (float) f.z().y, (float) f.z().z, 0F,
                    (float) o.x, (float) o.y, (float) o.z, 1F);
            stack.pushPose();
            stack.mulPose(matrix);
            // Offset the model, then stand the horizontal mesh up.
            stack.translate(0D, 0D, -0.13D);
            // Runs after the translate, so the -0.13 offset is along the frame's z axis rather
            // than the rotated one.
            stack.mulPose(Axis.XP.rotationDegrees(-90F));
            boolean left = blade.hand() == Spell.CastHand.LEFT;
            BakedModel baked = mc.getModelManager().getModel(
                    ModelResourceLocation.standalone(model(blade.model(),
                            blade.phase())));
            // The item renderer is given the blade stack but an explicit baked phase model. The
            // packed light value is full brightness, and left casts use the left-hand context and
            // flag.
            mc.getItemRenderer().render(new ItemStack((ItemLike) SpellItems.CONJURED_BLADE.get()),
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    left, stack, buffers, 15728880, OverlayTexture.NO_OVERLAY, baked);
            stack.popPose();
            drew = true;
        }
        // The no-argument endBatch flushes every pending buffer in the shared source.
        if (drew) buffers.endBatch();
    }
}
