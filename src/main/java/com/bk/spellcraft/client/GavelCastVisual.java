/*
 * Draws the gavel item model at a player's casting hand during the after-particles render stage,
 * for as long as the cast animation's timing window says it is visible. render walks nearby
 * players and asks sample for a hand; sample matches each hand's SourceStages plan against the cue
 * of every active Epic Fight animation layer and checks the interpolated cast time with
 * GavelCastTimings. For a matching hand, CarianBladeGeometry supplies an oriented frame that
 * becomes the model's matrix. Models registers the standalone model on the mod bus so render can
 * look it up.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.GavelCastTimings;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.CarianBladeGeometry;
import com.bk.spellcraft.spell.Spell;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The Gavel of Haima's cast-window projection: while the source timings
 * mark the blade visible, its model is drawn at the casting hand of the
 * wielder, following the hand every animation frame.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class GavelCastVisual {

    private GavelCastVisual() {}

    /**
     * Model registration events fire on the mod bus, so this nested subscriber is needed for the
     * standalone model to be baked and found by render.
     */
    @EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Models {
        @SubscribeEvent
        public static void register(final ModelEvent.RegisterAdditional event) {
            event.register(ModelResourceLocation.standalone(model("", 0)));
        }
    }

    /**
     * Resolves to the single gavel item model location shared by registration and rendering.
     */
    private static ResourceLocation model(final String itemPath, final int stage) {
        return ResourceLocation.fromNamespaceAndPath(
                "bks_spellcraft", "item/gavel_of_haima");
    }

    /**
     * A non-null Blade means draw now, at this hand.
     */
    private record Blade(Spell.CastHand hand) {}

    /**
     * Hands are tried in CastVisualLayers.HANDS order and the first layer inside its visible
     * window wins; null means no patch or animator, no visible window, or a cast owned by
     * IronProjectionOwnership.
     */
    private static Blade sample(final LivingEntity entity, final float partial) {
        final LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) {
            return null;
        }
        for (final Spell.CastHand hand : CastVisualLayers.HANDS) {
            final SourceStages.Plan plan = SourceStages.of("gavel_of_haima", hand == Spell.CastHand.RIGHT);
            if (plan == null) {
                continue;
            }
            // Layers that are off, finished or not playing an accessor animation cannot carry a
            // cue and are skipped.
            for (int i = 0; i < CastVisualLayers.COUNT; i++) {
                final Layer layer = CastVisualLayers.at(patch.getClientAnimator(), i);
                if (layer.isOff() || layer.animationPlayer == null || layer.animationPlayer.isEnd()
                        || !(layer.animationPlayer.getRealAnimation() instanceof final AnimationManager.AnimationAccessor<?> a)) {
                    continue;
                }
                final SourceStages.Cue cue = SourceStages.cue(a);
                // The cue's stage must belong to this hand's plan, so a different cast on the same
                // layer does not show the gavel.
                if (cue == null || !plan.stages().containsValue(cue.stage())) {
                    continue;
                }
                // Ownership ends the whole search rather than trying the next layer, so nothing is
                // drawn for this entity.
                if (IronProjectionOwnership.ownsCast(entity)) {
                    return null;
                }
                final GavelCastTimings.Spec timing = GavelCastTimings.of(cue.stage());
                if (timing == null) continue;
                final boolean link = layer.animationPlayer.getAnimation().get().isLinkAnimation();
                // A link animation contributes only the cue offset; otherwise elapsed time is
                // interpolated by partial, e.g. previous 0.40, current 0.45, partial 0.5 gives
                // 0.425 plus the offset.
                final float time = cue.offset() + (link ? 0.0F
                        : Mth.lerp(partial,
                        layer.animationPlayer.getPrevElapsedTime(), layer.animationPlayer.getElapsedTime()));
                if (timing.visible(time)) return new Blade(hand);
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Limiting work to one stage keeps the gavel from being drawn once per render stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack stack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        for (final AbstractClientPlayer player : mc.level.players()) {
            // 4096 is 64 squared, so dead players and players beyond 64 blocks of the camera are
            // skipped.
            if (!player.isAlive() || player.position().distanceToSqr(camera) > 4096.0) {
                continue;
            }
            final Blade blade = sample(player, partial);
            if (blade == null) {
                continue;
            }
            // The frame is empty when no hand pose is available, and the player is then skipped.
            final Optional<CarianBladeGeometry.Frame> maybeFrame = CarianBladeGeometry.frame(player, blade.hand(), partial);
            if (maybeFrame.isEmpty()) continue;
            final CarianBladeGeometry.Frame f = maybeFrame.get();
            // The origin is taken relative to the camera because this pass draws in
            // camera-relative coordinates.
            final Vec3 o = f.origin().subtract(camera);
            // JOML's sixteen-value set is column-major, so the frame's x, y and z axes become the
            // basis columns and o the translation, placing model space in the blade frame.
            final Matrix4f matrix = new Matrix4f().set(
                    (float) f.x().x, (float) f.x().y, (float) f.x().z, 0F,
                    (float) f.y().x, (float) f.y().y, (float) f.y().z, 0F,
                    (float) f.z().x, (float) f.z().y, (float) f.z().z, 0F,
                    (float) o.x, (float) o.y, (float) o.z, 1F
            );

            stack.pushPose();
            stack.mulPose(matrix);

            // Local offset, -90° pitch, then the model's third-person
            // transform for the casting hand.
            stack.translate(0.0, 0.0, -0.13);
            stack.mulPose(Axis.XP.rotationDegrees(-90f));
            final boolean left = blade.hand() == Spell.CastHand.LEFT;
            final BakedModel baked = mc.getModelManager().getModel(ModelResourceLocation.standalone(model("", 0)));
            // The left flag mirrors the third-person transform for a left-hand cast.
            baked.getTransforms().getTransform(
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            ).apply(left, stack);
            // Item model geometry spans 0 to 1, so this centres it on the hand point.
            stack.translate(-0.5, -0.5, -0.5);

            // Item quads sample the block atlas, and the translucent type lets the 0.82 alpha
            // blend.
            final VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
            final RandomSource random = RandomSource.create(42L);
            for (int side = 0; side <= 6; side++) {
                // Reseeding before each face keeps any random quad choice identical on every face
                // and every frame.
                random.setSeed(42L);
                // Index 6 is one past the six directions and fetches the quads that have no cull
                // face.
                final Direction face = side == 6 ? null : Direction.values()[side];
                for (final BakedQuad quad : baked.getQuads(null, face, random)) {
                    // Full brightness makes the model ignore world lighting.
                    consumer.putBulkData(stack.last(), quad, 1f, 1f, 1f, 0.82f,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
            }
            stack.popPose();
            drew = true;
        }
        // Flushing only after at least one draw avoids an empty batch flush on frames with no
        // gavel.
        if (drew) {
            buffers.endBatch();
        }
    }
}
