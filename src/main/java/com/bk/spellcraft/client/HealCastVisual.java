/*
 * Draws flat glowing rings on the ground under players who are in a heal cast, plus short
 * expanding pulse rings at points passed to pulse(). During the after-particles render stage,
 * progress() reads each nearby player's Epic Fight animation layers and maps the heal stage's time
 * to a value from 0 to 1. A faint full-size ring is drawn together with an inner ring that shrinks
 * as progress grows. Pulses live in a shared list that is cleared when the level changes, capped
 * at 64 entries, and expired after 14 ticks. All quads go into one glow buffer that is flushed
 * once at the end of the frame.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.vfx.client.VfxDraw;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class HealCastVisual {
    private static final ResourceLocation RING =
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "textures/particle/heal_ring.png");
    /**
     * Half the side length of the ring quad in blocks at scale 1, so a full ring spans 6.4 blocks.
     */
    private static final float HALF_QUAD = 3.2F;

    /**
     * Ground position of a pulse and the game tick it was recorded on; its age is measured from
     * that tick.
     */
    private record Pulse(Vec3 at, long tick) {
    }

    /**
     * Kept oldest first, so removing index 0 evicts the oldest pulse.
     */
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static ClientLevel world;

    private HealCastVisual() {
    }

    /**
     * Called from both pulse() and render(), so pulses recorded in an old level are never drawn in
     * a new one.
     */
    private static void world(ClientLevel level) {
        if (world != level) {
            PULSES.clear();
            world = level;
        }
    }

    public static void pulse(Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        world(level);
        if (level == null) {
            return;
        }
        // Holds at most 64 pulses by discarding the oldest before adding.
        if (PULSES.size() >= 64) {
            PULSES.remove(0);
        }
        PULSES.add(new Pulse(at, level.getGameTime()));
    }

    /**
     * Draws one horizontal textured quad centred on at, with UVs 0..1 across the texture and a
     * white tint at the given alpha. Coordinates are relative to the camera because the pose stack
     * is camera-relative.
     */
    private static void ring(PoseStack stack, MultiBufferSource buffers,
                             Vec3 at, Vec3 camera, float scale, float alpha) {
        float radius = HALF_QUAD * scale;
        stack.pushPose();
        stack.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
        org.joml.Matrix4f pose = stack.last().pose();
        com.mojang.blaze3d.vertex.VertexConsumer out =
                buffers.getBuffer(VfxRenderTypes.glow(RING));
        VfxDraw.vertex(out, pose, -radius, 0F, -radius, 0F, 0F, 0xFFFFFF, alpha);
        VfxDraw.vertex(out, pose, -radius, 0F, radius, 0F, 1F, 0xFFFFFF, alpha);
        VfxDraw.vertex(out, pose, radius, 0F, radius, 1F, 1F, 0xFFFFFF, alpha);
        VfxDraw.vertex(out, pose, radius, 0F, -radius, 1F, 0F, 0xFFFFFF, alpha);
        stack.popPose();
    }

    /**
     * Returns -1 when no ring should show, otherwise a fill value. It checks both hands, then each
     * cast layer, and uses the first running layer whose cue stage is in the heal plan.
     */
    private static float progress(LivingEntity entity, float partial) {
        if (!entity.isAlive()) {
            return -1F;
        }
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) {
            return -1F;
        }
        for (boolean right : CastVisualLayers.BOTH_HANDS) {
            SourceStages.Plan plan = SourceStages.of("heal", right);
            if (plan == null) {
                continue;
            }
            for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
                Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
                AnimationPlayer clock = layer.animationPlayer;
                // Skips layers that are off, finished, or not playing an accessor-backed
                // animation, since no stage cue can be read from them.
                if (layer.isOff() || clock == null || clock.isEnd()
                        || !(clock.getRealAnimation()
                                instanceof AnimationManager.AnimationAccessor<?> accessor)) {
                    continue;
                }
                SourceStages.Cue cue = SourceStages.cue(accessor);
                if (cue == null || !plan.stages().containsValue(cue.stage())) {
                    continue;
                }
                // Returns -1 as soon as a matching layer is found and
                // IronProjectionOwnership.ownsCast is true for the player; no other layer or hand
                // is checked.
                if (IronProjectionOwnership.ownsCast(entity)) {
                    return -1F;
                }
                // For link animations only the cue offset counts; otherwise the interpolated
                // elapsed time is added to it.
                boolean link = clock.getAnimation().get().isLinkAnimation();
                float time = cue.offset()
                        + (link ? 0F
                                : Mth.lerp(partial, clock.getPrevElapsedTime(), clock.getElapsedTime()));
                SourceStages.Stage stage = cue.stage();
                // Launch fills 0 to 0.55 over the handoff time; with handoff 0.4 and time 0.2 the
                // result is 0.275. The 0.05 floor keeps a zero handoff from dividing by zero.
                if (stage == plan.stage("launch")) {
                    return 0.55F
                            * Mth.clamp(time / Math.max(0.05F, stage.handoff()), 0F, 1F);
                }
                // The normal stage continues from 0.55 to 1 over the release time and hides the
                // ring once release is reached; with release 1.0 and time 0.5 the result is 0.775.
                if (stage == plan.normalStage()) {
                    if (time >= stage.release()) {
                        return -1F;
                    }
                    return 0.55F + 0.45F
                            * Mth.clamp(time / Math.max(0.05F, stage.release()), 0F, 1F);
                }
                // Any other stage in the plan holds the ring at 0.55.
                return 0.55F;
            }
        }
        return -1F;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        world(mc.level);
        if (mc.level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        for (var entity : mc.level.players()) {
            // Skips invisible players and those more than 64 blocks from the camera; the
            // comparison uses squared distances.
            if (entity.isInvisible() || entity.distanceToSqr(camera) > 64D * 64D) {
                continue;
            }
            float progress = progress(entity, partial);
            if (progress < 0F) {
                continue;
            }
            Vec3 foot = entity.getPosition(partial);
            // Without a surface under the player there is nowhere to lay the ring, so the player
            // is skipped.
            Float floor = VfxDraw.surfaceUnder(mc.level, foot.x, foot.y, foot.z);
            if (floor == null) {
                continue;
            }
            // Lifted 0.05 above the surface so the quad does not z-fight with the ground.
            Vec3 at = new Vec3(foot.x, floor.floatValue() + 0.05D, foot.z);
            ring(stack, buffers, at, camera, 1F, 0.35F);
            // The inner ring sits 0.001 higher so it layers over the faint outer one, and shrinks
            // to nothing as progress reaches 1.
            ring(
                    stack,
                    buffers,
                    at.add(0D, 0.001D, 0D),
                    camera,
                    1F - progress,
                    0.72F);
            drew = true;
        }
        // 14 ticks covers the 4-tick expansion plus the 10-tick fade, so pruned pulses would
        // already be invisible.
        PULSES.removeIf(p -> mc.level.getGameTime() - p.tick() > 14L);
        for (Pulse pulse : PULSES) {
            float age = mc.level.getGameTime() - pulse.tick() + partial;
            float expand = Mth.clamp(age / 4F, 0F, 1F);
            // Ease-out growth: at age 2 expand is 0.5 and scale is 1 - 0.25 = 0.75.
            float scale = 1F - (1F - expand) * (1F - expand);
            float fade = Mth.clamp((age - 4F) / 10F, 0F, 1F);
            // Smoothstep fade starting after the expansion: at age 9 fade is 0.5, smoothstep gives
            // 0.5, and alpha is 0.45.
            float alpha = 0.9F * (1F - fade * fade * (3F - 2F * fade));
            ring(stack, buffers, pulse.at().add(0D, 0.02D, 0D), camera, scale, alpha);
            drew = true;
        }
        // The shared glow batch is flushed only when at least one ring was queued.
        if (drew) {
            buffers.endBatch(VfxRenderTypes.glow(RING));
        }
    }
}
