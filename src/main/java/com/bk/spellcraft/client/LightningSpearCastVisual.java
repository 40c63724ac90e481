/*
 * Draws Spellcraft's own lightning spear at the caster's hand while a lightning spear source clip
 * plays, and hides the local player's first-person hands meanwhile. cast scans the entity's Epic
 * Fight layers for that clip and returns its hand and time. It gives way whenever
 * IronProjectionOwnership says an Iron's Spellbooks cast owns the projection. render orients the
 * spear from animated hand points blended toward the release frame, then passes the result to
 * LightningSpearDraw.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimatedCastDirection;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.LightningSpearAttachment;
import com.bk.spellcraft.spell.LightningSpearProjection;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws the Spellcraft lightning spear at the caster's hand while its cast animation plays. */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class LightningSpearCastVisual {
	private LightningSpearCastVisual() {}

	private record Cast(Spell.CastHand hand, float time) {}
	/**
	 * All CastHand values in declaration order, which is the order hands are tried.
	 */
	private static final Spell.CastHand[] HANDS = Spell.CastHand.values();

	public static Spell.CastHand hand(LivingEntity entity, float partial) {
		Cast cast = cast(entity, partial);
		return cast == null ? null : cast.hand();
	}

	private static Cast cast(LivingEntity entity, float partial) {
		if (entity == null || !entity.isAlive()) return null;
		LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(
			entity, LivingEntityPatch.class);
		if (patch == null || patch.getClientAnimator() == null) return null;
		// The first non-link layer, in hand-then-layer order, whose cue stage is in the hand's
		// plan and which passes the visibility test decides the result.
		for (Spell.CastHand hand : HANDS) {
			SourceStages.Plan plan = SourceStages.of("lightning_spear", hand == Spell.CastHand.RIGHT);
			if (plan == null) continue;
			for (int layerIndex = 0; layerIndex < CastVisualLayers.COUNT; layerIndex++) {
				Layer layer = CastVisualLayers.at(patch.getClientAnimator(), layerIndex);
				if (layer.isOff()) continue;
				AnimationPlayer clock = layer.animationPlayer;
				if (clock == null || clock.isEnd()
						|| !(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> accessor))
					continue;
				SourceStages.Cue cue = SourceStages.cue(accessor);
				if (cue == null || !plan.stages().containsValue(cue.stage())) continue;
				// Checked only after a matching clip is found. An Iron owner suppresses the spear
				// for every hand and layer, not just this one.
				if (IronProjectionOwnership.ownsCast(entity)) return null;
				boolean link = ((DynamicAnimation) clock.getAnimation().get()).isLinkAnimation();
				// Link animations are skipped, so nothing is drawn while a transition into the
				// clip plays.
				if (link) continue;
				// The cue offset plus the interpolated elapsed time: offset 0.1, previous 0.3,
				// current 0.35 and partial 0.4 give 0.42.
				float time = cue.offset() + Mth.lerp(
					partial, clock.getPrevElapsedTime(), clock.getElapsedTime());
				if (LightningSpearProjection.visible(time, cue.stage().release(), false))
					return new Cast(hand, time);
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void hideFirstPerson(RenderHandEvent event) {
		// Cancels the first-person hand render while the local player's spear is drawn. With no
		// player, cast returns null and nothing is cancelled.
		if (hand(Minecraft.getInstance().player, event.getPartialTick()) != null)
			event.setCanceled(true);
	}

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
			// Invisible players, and players beyond 64 blocks (squared distance 4096), get no
			// spear.
			if (entity.isInvisible() || entity.distanceToSqr(camera) > 4096) continue;
			Cast cast = cast(entity, partial);
			if (cast == null) continue;
			var hand = cast.hand();
			var grip = AnimatedCastPoint.of(entity, hand, Vec3.ZERO, partial);
			if (grip.isEmpty()) continue;
			var local = LightningSpearAttachment.local(cast.time(), hand == Spell.CastHand.LEFT);
			var longPoint = AnimatedCastPoint.of(entity, hand, local.forward(), partial);
			var widePoint = AnimatedCastPoint.of(entity, hand, local.across(), partial);
			if (longPoint.isEmpty() || widePoint.isEmpty()) continue;
			Vec3 direction = longPoint.get().subtract(grip.get()).normalize();
			Vec3 across = widePoint.get().subtract(grip.get()).normalize();
			// The blend factor toward the release frame is 0 up to time 0.4, then rises linearly
			// to 1 at 0.5.
			double finish = Mth.clamp((cast.time() - 0.4F) / 0.1F, 0F, 1F);
			var releaseFrame = LightningSpearProjection.releaseFrame(
				AnimatedCastDirection.of(entity, hand), hand == Spell.CastHand.LEFT);
			// Without a release frame, no spear is drawn for this player.
			if (releaseFrame == null) continue;
			direction = direction.lerp(releaseFrame.forward(), finish).normalize();
			across = across.lerp(releaseFrame.across(), finish);
			// Makes across perpendicular to direction again after blending.
			across = across.subtract(direction.scale(across.dot(direction))).normalize();
			Vec3 at = grip.get().subtract(camera);
			stack.pushPose();
			// Only a camera-relative translation is applied here; the orientation travels in the
			// Frame passed to LightningSpearDraw.
			stack.translate(at.x, at.y, at.z);
			LightningSpearDraw.render(stack, buffers,
				new LightningSpearProjection.Frame(direction, across),
				mc.level.getGameTime() + partial, true, 1);
			stack.popPose();
			drew = true;
		}
		// Flushes only the glow batch for the spear texture, and only if a spear was drawn.
		if (drew) buffers.endBatch(VfxRenderTypes.glow(LightningSpearDraw.TEXTURE));
	}
}
