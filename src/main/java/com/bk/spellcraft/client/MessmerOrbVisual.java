/*
 * Tracks, per client player, an orb held in the hand during certain cast animation stages, and
 * draws it with a trail and a looping flight sound. Each client tick, sample reads the player's
 * cast animation layers to build a Pose, and tick then updates that player's Held record in HELD:
 * the trail history, the emitted-trail counter, the flight flag and the voice. Render runs after
 * particles and re-samples each tracked entity at the frame's partial tick, so only players that
 * tick has put into HELD are drawn. FlightVoice reads its Held's history and flight flag on every
 * sound tick, so tick must keep them current. A level change, or a player who is no longer
 * sampled, ends and drops the record.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.gameasset.SourceStages;
import com.bk.spellcraft.spell.AnimatedCastPoint;
import com.bk.spellcraft.spell.Spell;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.bk.spellcraft.vfx.flight.Flight;
import com.bk.spellcraft.vfx.flight.FlightSpec;
import com.bk.spellcraft.vfx.flight.MarbleDraw;
import com.bk.spellcraft.vfx.flight.PageSpells;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.animation.Layer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws the Messmer orb held during its cast animation stages, with a trail and a flight sound; skipped while the cast is owned elsewhere. */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class MessmerOrbVisual {
    private static final String SPELL = "messmers_orb";
    private static final FlightSpec BODY = PageSpells.row("fireball").spec();
    /**
     * One sampled cast state: preparation is true in the plan's "launch" stage and charged in its
     * "fire" stage; charged lengthens visibility, shifts the flight window and enlarges the orb.
     */
    private record Pose(Spell.CastHand hand, SourceStages.Stage stage, boolean preparation, boolean charged,
                        boolean linking, float time, Vec3 point, Vec3 direction) {
        boolean visible() { return preparation || time < (charged ? 3.35F : 1.35F); }
        /**
         * Grows from 0.25 to 1 over one unit of time, starting 16/30 later when charged. Example:
         * a charged orb at time 1.0333 gives clamp 0.5, grow 0.625 and scale 0.84375; in
         * preparation the scale is a fixed 0.25.
         */
        float scale() {
            float grow = 0.25F + 0.75F * Mth.clamp(time - (charged ? 16F / 30F : 0F), 0F, 1F);
            return preparation ? 0.25F : (charged ? 1.35F : 1F) * grow;
        }
        boolean flying() {
            // Time window of the cast in which the orb counts as flying.
            return !linking && !preparation && time >= (charged ? 1.8F : 0.25F) && time < (charged ? 2.4F : 0.7F);
        }
    }
    /**
     * Per-player tracking state; history holds trail points newest first and is capped at
     * BODY.ribbon().
     */
    private static final class Held {
        final LivingEntity entity; final List<Vec3> history = new ArrayList<>();
        SourceStages.Stage stage; float time; boolean flight; FlightVoice voice; int emittedTicks; Vec3 previousEntityPosition;
        Held(LivingEntity entity) { this.entity = entity; }
        void end() { flight = false; if (voice != null) voice.finish(); }
    }
    /**
     * Keyed by entity id; each entry belongs to the level stored in world.
     */
    private static final Map<Integer, Held> HELD = new HashMap<>();
    private static ClientLevel world;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The level is compared by identity; on any change every voice is told to fade and all
        // records are dropped, so no record outlives its level.
        if (world != minecraft.level) { HELD.values().forEach(Held::end); HELD.clear(); world = minecraft.level; }
        // While paused nothing is updated, but the records are kept.
        if (world == null || minecraft.isPaused()) return;
        // Flight is re-derived every tick from the current pose and movement.
        for (Held held : HELD.values()) held.flight = false;
        // Ids sampled this tick; every other record is removed after the loop.
        HashSet<Integer> seen = new HashSet<>();
        for (AbstractClientPlayer player : world.players()) {
            if (!player.isAlive()) continue;
            // Sampled at partial 1, the end-of-tick state.
            Pose pose = sample(player, 1F);
            if (pose == null || !pose.visible()) continue;
            seen.add(player.getId());
            Held held = HELD.computeIfAbsent(player.getId(), id -> new Held(player));
            // Time running backwards within the same stage means the cast restarted; reset the trail.
            if (held.stage == pose.stage && pose.time + 0.01F < held.time) {
                // Clearing the voice lets a new one start if the restarted cast flies again.
                held.end(); held.history.clear(); held.voice = null;
                held.emittedTicks = 0; held.previousEntityPosition = null;
            }
            held.stage = pose.stage;
            held.time = pose.time;
            // A fresh history starts with both ends on the first sampled point so no stray
            // ribbon segment is drawn.
            Vec3 previous = held.history.isEmpty() ? pose.point : held.history.get(0);
            // The newest point goes to index 0. Example: an empty history becomes [p, p], and the
            // next tick with q gives [q, p, p].
            held.history.add(0, pose.point); if (held.history.size() == 1) held.history.add(pose.point);
            while (held.history.size() > BODY.ribbon()) held.history.remove(held.history.size() - 1);
            // The step from the previous newest point serves as the trail velocity; emittedTicks
            // is incremented after being passed, so the first call gets 0.
            Flight.heldTrail(BODY, held.history, pose.direction, pose.point.subtract(previous),
                    held.emittedTicks++, player.getId(), pose.point, pose.scale());
            Vec3 current = player.position();
            // On the first tick there is no earlier position, so the movement is zero and the orb
            // cannot count as flying yet.
            Vec3 movement = held.previousEntityPosition == null ? Vec3.ZERO : current.subtract(held.previousEntityPosition);
            held.previousEntityPosition = current;
            // Flight needs the flying window, being airborne, a horizontal step above 0.001 blocks
            // (squared, 1e-6) and a total step under 4 blocks (squared, 16), which excludes jumps
            // of 4 blocks or more in one tick.
            held.flight = pose.flying() && !player.onGround() && movement.horizontalDistanceSqr() > 1.0E-6D
                    && movement.lengthSqr() < 16.0D;
            // A new voice starts only when none exists or the old one has stopped or is fading;
            // otherwise the running one continues, and when not flying it is told to fade.
            if (held.flight && (held.voice == null || held.voice.isStopped() || held.voice.ending)) {
                held.voice = new FlightVoice(held); minecraft.getSoundManager().play(held.voice);
            } else if (!held.flight && held.voice != null) held.voice.finish();
        }
        // Players not seen this tick have their voice faded and their record removed.
        HELD.entrySet().removeIf(entry -> { if (seen.contains(entry.getKey())) return false; entry.getValue().end(); return true; });
    }

    /**
     * Returns the first matching layer, scanning the hands in CastVisualLayers.HANDS order and
     * then slots 0 to COUNT-1, or null when there is no patch or animator, when
     * IronProjectionOwnership.ownsCast reports the player, or when the hand point or direction
     * cannot be found.
     */
    private static Pose sample(LivingEntity player, float partial) {
        LivingEntityPatch<?> patch = (LivingEntityPatch<?>) EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
        if (patch == null || patch.getClientAnimator() == null) return null;
        for (Spell.CastHand hand : CastVisualLayers.HANDS) {
            SourceStages.Plan plan = SourceStages.of(SPELL, hand == Spell.CastHand.RIGHT);
            if (plan == null) continue;
            for (int slot = 0; slot < CastVisualLayers.COUNT; slot++) {
                Layer layer = CastVisualLayers.at(patch.getClientAnimator(), slot);
                if (layer.isOff()) continue;
                AnimationPlayer clock = layer.animationPlayer;
                if (clock == null || clock.isEnd()) continue;
                if (!(clock.getRealAnimation() instanceof AnimationManager.AnimationAccessor<?> accessor)) continue;
                SourceStages.Cue cue = SourceStages.cue(accessor);
                // Only animations whose cue stage belongs to this hand's plan count.
                if (cue == null || !plan.stages().containsValue(cue.stage())) continue;
                if (IronProjectionOwnership.ownsCast(player)) return null;
                SourceStages.Stage stage = cue.stage();
                DynamicAnimation active = clock.getAnimation().get();
                boolean linking = active.isLinkAnimation();
                // Link animations use the cue offset alone; otherwise the elapsed time is
                // interpolated between the previous and current values.
                float time = cue.offset() + (linking ? 0F : Mth.lerp(partial, clock.getPrevElapsedTime(), clock.getElapsedTime()));
                // Time is capped at holdAt during the charge animation and pinned to release, not
                // below 0, during the hold animation.
                if (clock.getRealAnimation().equals(stage.charge())) time = Math.min(time, stage.holdAt());
                if (clock.getRealAnimation().equals(stage.hold())) time = Math.max(0F, stage.release());
                // The hand origin and a point one unit along local -Z give the aim direction; a
                // near-zero difference is rejected before normalizing.
                Optional<Vec3> point = AnimatedCastPoint.of(player, hand, Vec3.ZERO, partial);
                Optional<Vec3> aim = AnimatedCastPoint.of(player, hand, new Vec3(0D, 0D, -1D), partial);
                if (point.isEmpty() || aim.isEmpty()) return null;
                Vec3 direction = aim.get().subtract(point.get());
                if (direction.lengthSqr() < 1.0E-8D) return null;
                // Preparation is the plan's "launch" stage and charged is its "fire" stage.
                return new Pose(hand, stage, stage == plan.stage("launch"), stage == plan.stage("fire"),
                        linking, time, point.get(), direction.normalize());
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage and only when records exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || HELD.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Records from another level are never drawn.
        if (minecraft.level == null || minecraft.level != world) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (Held held : HELD.values()) {
            if (!held.entity.isAlive()) continue; Pose sampled = sample(held.entity, partial);
            // Orbs more than 64 blocks away (squared, 4096) are skipped.
            if (sampled == null || !sampled.visible() || camera.distanceToSqr(sampled.point) > 4096D) continue;
            float scale = BODY.bodyL() * sampled.scale();
            // Example: time 0.5 gives age 10 and halo frame (10 / 2) % 4 = 1; the halo cycles
            // through four frames.
            float age = Math.max(0F, sampled.time * 20F);
            // Drawing is translated relative to the camera, and each push is matched by a pop.
            Vec3 origin = sampled.point.subtract(camera);
            pose.pushPose(); pose.translate(origin.x, origin.y, origin.z);
            MarbleDraw.halo(pose, buffers, BODY.school(), Vec3.ZERO, 1.1F * scale, (int) (age / 2F) % 4, 1F);
            MarbleDraw.figure(pose, buffers.getBuffer(VfxRenderTypes.solid()), BODY.school(), BODY.figure(),
                    scale, BODY.sx(), BODY.tilt(), sampled.direction, age / 2F, 0F, 1F);
            pose.popPose();
        }
        // Flushes all buffered geometry for this stage at once.
        buffers.endBatch();
    }

    /** Looping elytra whoosh that follows the orb while it flies and fades out over four ticks. */
    private static final class FlightVoice extends AbstractTickableSoundInstance {
        private static final float VOLUME = 0.25F;
        /**
         * ending is set by finish and starts the fade; fadeTicks counts the fade steps.
         */
        final Held held; boolean ending; int fadeTicks;
        FlightVoice(Held held) {
            super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            // The position is in world coordinates, not relative to the listener.
            this.held = held; looping = true; delay = 0; relative = false; volume = VOLUME; pitch = 0.7F;
            attenuation = Attenuation.LINEAR; updatePosition();
        }
        void finish() { ending = true; }
        void updatePosition() {
            // Follows the newest trail point, or the entity before any exists.
            Vec3 position = held.history.isEmpty() ? held.entity.position() : held.history.get(0);
            x = position.x; y = position.y; z = position.z;
        }
        public void tick() {
            // After a level change the sound stops at once, without a fade.
            if (Minecraft.getInstance().level != held.entity.level()) { stop(); return; }
            updatePosition();
            // tick clears flight every tick and sets it again only for sampled players, so a
            // dropped player's voice also fades here.
            if (!held.flight || !held.entity.isAlive()) finish();
            if (ending) {
                // Volume steps 0.1875, 0.125 and 0.0625 and reaches 0 on the fourth tick, when the
                // sound stops.
                volume = VOLUME * Math.max(0F, 1F - ++fadeTicks / 4F);
                if (fadeTicks >= 4) stop();
            }
        }
    }
    private MessmerOrbVisual() {}
}
