/*
 * Draws Iron's Spellbooks lightning lance model in a caster's hand while a lightning spear source
 * clip plays on one of the caster's Epic Fight layers. The Iron classes are reached only through
 * reflection. probe resolves them on first use, and any lookup or invoke failure sets unavailable;
 * after that, cast returns null and render does nothing. cast finds the hand and the clip time,
 * and render turns animated hand points into an orientation matrix and calls Iron's renderer.
 * replaceLayer reports whether this attachment is active for a given spell.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.SpellCraftMod;
import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimatedCastDirection;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.LightningSpearAttachment;
import com.bk.spellcraft.spell.LightningSpearProjection;
import com.bk.spellcraft.spell.Spell;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class IronLanceCastVisual {
	/**
	 * unavailable is set when the library is missing or on any reflective failure, and nothing
	 * clears it.
	 */
	private static boolean probed, unavailable;
	private static Method synced, casting, castingId, renderModel;
	private IronLanceCastVisual() {}

	private static void probe() {
		probed = true;
		try {
			ClassLoader loader = IronLanceCastVisual.class.getClassLoader();
			Class<?> client = Class.forName("io.redspace.ironsspellbooks.player.ClientMagicData", false, loader);
			synced = client.getMethod("getSyncedSpellData", LivingEntity.class);
			casting = synced.getReturnType().getMethod("isCasting");
			castingId = synced.getReturnType().getMethod("getCastingSpellId");
			renderModel = Class.forName(
				"io.redspace.ironsspellbooks.entity.spells.lightning_lance.LightningLanceRenderer",
				false, loader).getMethod("renderModel", PoseStack.class, MultiBufferSource.class, int.class);
		} catch (ClassNotFoundException absent) {
			unavailable = true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			disable(e);
		}
	}

	/**
	 * Evaluated at partial tick 1, and the spell id must match exactly before any animator scan
	 * runs.
	 */
	public static boolean replaceLayer(LivingEntity entity, String spell) {
		return spell.equals("irons_spellbooks:lightning_lance") && cast(entity, 1F) != null;
	}

	private static Cast cast(LivingEntity entity, float partial) {
		if (entity == null || !entity.isAlive()) return null;
		if (!probed) probe();
		if (unavailable) return null;
		LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
		if (patch == null || patch.getClientAnimator() == null) return null;
		// Hands go in CastVisualLayers.HANDS order and layers upward from index 0. The first live
		// clip whose cue stage is in that hand's plan decides, even if later layers also match.
		for (Spell.CastHand hand : CastVisualLayers.HANDS) {
			SourceStages.Plan plan = SourceStages.of("lightning_spear", hand == Spell.CastHand.RIGHT);
			if (plan == null) continue;
			for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
				Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
				AnimationPlayer clock = layer.animationPlayer;
				if (layer.isOff() || clock == null || clock.isEnd()
						|| !(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> clip)) continue;
				SourceStages.Cue cue = SourceStages.cue(clip);
				if (cue == null || !plan.stages().containsValue(cue.stage())) continue;
				// Unless begin marked this entity as drawing the lance, Iron's synced data must
				// report an active lightning_lance cast. A mismatch returns null at once instead
				// of trying other layers.
				if (!IronProjectionOwnership.drawingLance(entity)) try {
					Object data = synced.invoke(null, entity);
					if (data == null || !(boolean) casting.invoke(data)
							|| !"irons_spellbooks:lightning_lance".equals(castingId.invoke(data))) return null;
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					disable(e); return null;
				}
				// During a link animation only the cue offset counts. Otherwise the elapsed time
				// is interpolated between ticks: offset 0.2, previous 0.10, current 0.15 and
				// partial 0.5 give 0.325.
				float time = cue.offset() + (((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation()
					? 0f : Mth.lerp(partial, clock.getPrevElapsedTime(), clock.getElapsedTime()));
				// A negative release means the stage has no release point, so the lance stays
				// drawn.
				if (cue.stage().release() >= 0 && time >= cue.stage().release()) return null;
				return new Cast(hand, time);
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || unavailable) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		PoseStack stack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		boolean drew = false;
		for (AbstractClientPlayer entity : mc.level.players()) {
			// 4096 is 64 squared, so players more than 64 blocks from the camera are skipped.
			if (entity.isInvisible() || entity.distanceToSqr(camera) > 4096) continue;
			Cast cast = cast(entity, partial);
			if (cast == null) continue;
			var hand = cast.hand();
			boolean left = hand == Spell.CastHand.LEFT;
			var grip = AnimatedCastPoint.of(entity, hand, Vec3.ZERO, partial);
			var local = LightningSpearAttachment.local(cast.time(), left);
			var forward = AnimatedCastPoint.of(entity, hand, local.forward(), partial);
			var across = AnimatedCastPoint.of(entity, hand, local.across(), partial);
			if (grip.isEmpty() || forward.isEmpty() || across.isEmpty()) continue;
			Vec3 f = forward.get().subtract(grip.get()).normalize();
			Vec3 r = across.get().subtract(grip.get()).normalize();
			var release = LightningSpearProjection.releaseFrame(AnimatedCastDirection.of(entity, hand), left);
			if (release != null) {
				// The hand frame blends into the release frame between times 0.4 and 0.5. At time
				// 0.45 the blend is 0.5; before 0.4 it is 0, and from 0.5 on it is 1.
				double blend = Mth.clamp((cast.time() - 0.4F) / 0.1F, 0F, 1F);
				f = f.lerp(release.forward(), blend).normalize();
				r = r.lerp(release.across(), blend);
			}
			// Removes the part of r that lies along f, so the axes are perpendicular again after
			// blending.
			r = r.subtract(f.scale(r.dot(f))).normalize();
			// Model space: across is Y, backwards along the spear is Z, X completes the basis.
			Vec3 back = f.scale(-1), side = r.cross(back).normalize();
			Vec3 at = grip.get().subtract(camera);
			// JOML's 16-value set reads column by column. Side, r and back become the X, Y and Z
			// axes, and at becomes the camera-relative translation.
			Matrix4f matrix = new Matrix4f().set(
				(float) side.x, (float) side.y, (float) side.z, 0,
				(float) r.x, (float) r.y, (float) r.z, 0,
				(float) back.x, (float) back.y, (float) back.z, 0,
				(float) at.x, (float) at.y, (float) at.z, 1);
			stack.pushPose();
			stack.mulPose(matrix);
			try {
				renderModel.invoke(null, stack, buffers, entity.tickCount);
				drew = true;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				disable(e);
			} finally {
				stack.popPose();
			}
		}
		// Flushes the buffered geometry, but only when at least one lance was drawn this frame.
		if (drew) buffers.endBatch();
	}

	private static void disable(Throwable error) {
		unavailable = true;
		SpellCraftMod.LOGGER.warn(
			"Iron lance hand attachment unavailable; native layer retained: {}", error.toString());
	}

	private record Cast(Spell.CastHand hand, float time) {}
}
