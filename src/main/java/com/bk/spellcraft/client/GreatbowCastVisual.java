/*
 * Shows Loretta's greatbow at a casting player's grip hand, its arrow at the opposite (string)
 * hand and, later in the cast, a spell projectile head, all during the after-particles render
 * stage. sample scans each hand's SourceStages plan against the cue of every active Epic Fight
 * layer and turns the interpolated cast time into a Draw holding pull stage, alpha and timing via
 * GreatbowProjection. render rebuilds an oriented frame from both hand positions, then draws the
 * bow, the arrow and the head with it. The same sample decides hidesHeldItems and projectionHand
 * and cancels the first-person hand render, and Models registers the standalone models on the mod
 * bus.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.GreatbowProjection;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.bk.spellcraft.vfx.flight.EldenSpellProfiles;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.MarbleDraw;
import com.bk.spellcraft.vfx.flight.ReviewedRangedCasts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws the greatbow, its arrow and the projectile head at the caster's hands while the cast plays. */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class GreatbowCastVisual {
    private GreatbowCastVisual() {}

    /**
     * The order of these values decides which hand is checked first in sample.
     */
    private static final Spell.CastHand[] HANDS = Spell.CastHand.values();

    /**
     * stage selects the pulling model, alpha fades the bow, time and release drive the arrow and
     * head, clip keeps the cue stage and linking marks a link animation.
     */
    record Draw(Spell.CastHand hand, int stage, float alpha,
            float time, float release, Object clip, boolean linking) {}
    /**
     * stage must be 0, 1 or 2, matching the three pulling models registered below.
     */
    private static ResourceLocation model(final int stage) {
        return ResourceLocation.fromNamespaceAndPath("bks_spellcraft",
                "item/lorettas_greatbow/pulling_" + stage);
    }

    /**
     * render passes projectileHead here, so once the head shows, the arrow is drawn as the bare
     * shaft.
     */
    private static ResourceLocation arrowModel(boolean charged) {
        return ResourceLocation.fromNamespaceAndPath("bks_spellcraft",
                "item/lorettas_greatbow/" + (charged ? "arrow_shaft" : "arrow"));
    }

    /**
     * Model registration fires on the mod bus, so these models must be registered here for
     * getModel to find them while rendering.
     */
    @EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Models {
        @SubscribeEvent
        public static void registerGreatbowModels(final ModelEvent.RegisterAdditional event) {
            // Standalone models for the three pulling stages and both arrow variants.
            for (int s = 0; s < 3; s++) {
                event.register(ModelResourceLocation.standalone(model(s)));
            }
            event.register(ModelResourceLocation.standalone(arrowModel(false)));
            event.register(ModelResourceLocation.standalone(arrowModel(true)));
        }
    }

    /**
     * The first hand and layer with a positive bow alpha wins; null means no patch or animator, no
     * visible stage, or a cast owned by IronProjectionOwnership.
     */
    static Draw sample(final LivingEntity entity, final float partial) {
        final LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) return null;
        for (final Spell.CastHand hand : HANDS) {
            final SourceStages.Plan plan = SourceStages.of("lorettas_greatbow", hand == Spell.CastHand.RIGHT);
            if (plan == null) continue;
            for (int i = 0; i < CastVisualLayers.COUNT; i++) {
                final Layer layer = CastVisualLayers.at(patch.getClientAnimator(), i);
                if (layer.isOff() || layer.animationPlayer == null || layer.animationPlayer.isEnd()
                        || !(layer.animationPlayer.getRealAnimation() instanceof final AnimationManager.AnimationAccessor<?> a)) continue;
                final SourceStages.Cue cue = SourceStages.cue(a);
                if (cue == null || !plan.stages().containsValue(cue.stage())) continue;
                // Returning rather than continuing gives the whole entity to the iron projection,
                // so nothing is drawn or hidden for it.
                if (IronProjectionOwnership.ownsCast(entity)) return null;
                final boolean link = layer.animationPlayer.getAnimation().get().isLinkAnimation();
                // Link animations use only the cue offset; otherwise elapsed time is interpolated
                // by partial, e.g. 1.0 and 1.1 at partial 0.5 gives 1.05 plus the offset.
                final float time = cue.offset() + (link ? 0.0F
                        : Mth.lerp(partial,
                        layer.animationPlayer.getPrevElapsedTime(), layer.animationPlayer.getElapsedTime()));
                // Zero alpha means this layer is outside the bow's window, and scanning goes on.
                final float alpha = GreatbowProjection.alpha(time, cue.stage().release());
                if (alpha > 0.0F) {
                    return new Draw(hand, GreatbowProjection.stage(time, cue.stage().release()), alpha,
                            time, cue.stage().release(), cue.stage(), link);
                }
            }
        }
        return null;
    }

    /** True while a greatbow draw is shown for the entity. */
    public static boolean hidesHeldItems(final LivingEntity entity, final float partial) {
        return entity != null && entity.isAlive() && sample(entity, partial) != null;
    }

    /** The hand holding the drawn bow, or null when nothing is drawn. */
    public static Spell.CastHand projectionHand(final LivingEntity e) {
        final Draw drawn = e == null ? null : sample(e, 1.0F);
        return drawn == null ? null : drawn.hand();
    }

    @SubscribeEvent
    public static void hideFirstPersonHand(final RenderHandEvent event) {
        // hide the first-person hand while the local player's draw is shown
        if (hidesHeldItems(Minecraft.getInstance().player, event.getPartialTick())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack stack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Bow and arrow share this one render type, so a single typed flush covers both.
        final RenderType type = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        boolean drew = false;
        boolean drewHead = false;
        for (final AbstractClientPlayer player : mc.level.players()) {
            // Invisible and dead players and players beyond 64 blocks (4096 is 64 squared) get no
            // projection.
            if (!player.isAlive() || player.isInvisible() || player.position().distanceToSqr(camera) > 4096.0) continue;
            final Draw drawn = sample(player, partial);
            if (drawn == null) continue;
            // The string hand is always the hand opposite the grip.
            final Spell.CastHand stringHand = drawn.hand() == Spell.CastHand.RIGHT ? Spell.CastHand.LEFT : Spell.CastHand.RIGHT;
            // A zero offset places the points at the animated hands themselves; if either is
            // missing, no frame can be built.
            final Optional<Vec3> grip = AnimatedCastPoint.of(player, drawn.hand(), Vec3.ZERO, partial);
            final Optional<Vec3> string = AnimatedCastPoint.of(player, stringHand, Vec3.ZERO, partial);
            if (grip.isEmpty() || string.isEmpty()) continue;
            final GreatbowProjection.Frame f = GreatbowProjection.frame(grip.get(), string.get(), drawn.hand() == Spell.CastHand.LEFT);
            if (f == null) continue;
            // renderProjection scales by two and then subtracts the pivot, so the model point 6.25
            // by 8.75 sixteenths lands exactly on the grip.
            renderProjection(mc, stack, buffers, type, f, f.grip(), camera,
                    model(drawn.stage()), 6.25F / 16.0F, 8.75F / 16.0F, drawn.alpha());
            final boolean ironOwnsCast = IronProjectionOwnership.ownsCast(player);
            // The arrow alpha and whether the head shows both derive from the cast time measured
            // against the stage's release time.
            final float arrowAlpha = GreatbowProjection.arrowAlpha(drawn.time(), drawn.release(), ironOwnsCast);
            boolean projectileHead = GreatbowProjection.projectileHead(
                    drawn.time(), drawn.release(), ironOwnsCast);
            if (arrowAlpha > 0.0F) {
                // the arrow is drawn from the string hand
                renderProjection(mc, stack, buffers, type, f, string.get(), camera,
                        arrowModel(projectileHead), 15.0F / 16.0F, 1.0F / 16.0F, arrowAlpha);
            }
            if (projectileHead) {
                // The head faces along the frame's y minus x, and its age is the time since the
                // head appeared, scaled by 20 to count in ticks.
                renderProjectileHead(stack, buffers,
                        GreatbowProjection.headPoint(f, string.get()).subtract(camera),
                        f.y().subtract(f.x()).normalize(),
                        (drawn.time() - GreatbowProjection.projectileHeadTime(
                                drawn.release())) * 20.0F);
                drewHead = true;
            }
            drew = true;
        }
        // The head may use render types other than the shared one, so a full flush is needed
        // whenever it was drawn.
        if (drewHead) {
            // the head uses further render types, so flush every buffer
            buffers.endBatch();
        } else if (drew) {
            buffers.endBatch(type);
        }
    }

    // flight profile used to draw the projectile head
    private static final FlightSpec PROJECTILE =
            EldenSpellProfiles.visualSpec(
                    EldenSpellProfiles.apply(
                            ReviewedRangedCasts.row(false)), false);

    // the head spins with its own age around the given direction
    private static void renderProjectileHead(final PoseStack stack,
            final MultiBufferSource buffers, final Vec3 at, final Vec3 direction,
            final float age) {
        stack.pushPose();
        // Moving to the head point lets both draws use Vec3.ZERO as their centre.
        stack.translate(at.x, at.y, at.z);
        MarbleDraw.halo(stack, buffers,
                PROJECTILE.school(), Vec3.ZERO, 1.1F * PROJECTILE.bodyL(),
                (int) (age / 2.0F) % 4, 1.0F);
        MarbleDraw.figure(stack,
                buffers.getBuffer(VfxRenderTypes.solid()),
                PROJECTILE.school(), PROJECTILE.figure(), PROJECTILE.bodyL(),
                PROJECTILE.sx(), age * PROJECTILE.roll() + PROJECTILE.tilt(),
                direction, age / 2.0F, 0.0F, 1.0F);
        stack.popPose();
    }

    /**
     * Lays a standalone model out in the projection frame, anchored at origin with the given pivot
     * and drawn at full brightness with the given alpha.
     */
    private static void renderProjection(final Minecraft mc,
            final PoseStack stack, final MultiBufferSource.BufferSource buffers,
            final RenderType type, final GreatbowProjection.Frame f, final Vec3 origin,
            final Vec3 camera, final ResourceLocation model, final float pivotX,
            final float pivotY, final float alpha) {
        // Like the gavel draw, the frame's axes become the matrix's column-major basis and the
        // camera-relative origin its translation.
        final Vec3 o = origin.subtract(camera);
        final Matrix4f matrix = new Matrix4f().set(
                (float) f.x().x, (float) f.x().y, (float) f.x().z, 0F,
                (float) f.y().x, (float) f.y().y, (float) f.y().z, 0F,
                (float) f.z().x, (float) f.z().y, (float) f.z().z, 0F,
                (float) o.x, (float) o.y, (float) o.z, 1F);

        stack.pushPose();
        stack.mulPose(matrix);
        // Depth is left at 1 so only the model's face grows to twice item size.
        stack.scale(2.0F, 2.0F, 1.0F);
        stack.translate(-pivotX, -pivotY, -0.5);
        final BakedModel baked = mc.getModelManager().getModel(
                ModelResourceLocation.standalone(model));
        final VertexConsumer consumer = buffers.getBuffer(type);
        final RandomSource random = RandomSource.create(42L);
        // Sides 0 to 5 are the six directions and 6 asks for the quads with no cull face;
        // reseeding keeps random choices stable between frames.
        for (int side = 0; side <= 6; side++) {
            random.setSeed(42L);
            final Direction face = side == 6 ? null : Direction.values()[side];
            for (final BakedQuad quad : baked.getQuads(null, face, random)) {
                consumer.putBulkData(stack.last(), quad, 1f, 1f, 1f, alpha,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
        stack.popPose();
    }
}
