/*
 * Plays a short positional crossbow-loading sound for each player whose greatbow draw pose is
 * being sampled, and keeps that sound attached to the player. Every client tick it samples each
 * live player's pose and feeds it to a per-player GreatbowDrawCue. When the cue fires, any
 * previous voice is faded and a new one starts. Draw state is keyed by entity id and thrown away
 * on a level change, and entries whose player was not sampled this tick are pruned. Each Voice
 * follows its entity, ends itself after 40 ticks or on death, and fades out over four ticks once
 * finished.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.spell.GreatbowDrawCue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class GreatbowDrawAudio {
    /**
     * Per-player draw state keyed by entity id; valid only for the level held in world.
     */
    private static final Map<Integer, Draw> DRAWS = new HashMap<>();
    /**
     * Level the DRAWS entries belong to, compared by identity each tick to detect a level change,
     * including to null.
     */
    private static ClientLevel world;

    private static final class Draw {
        final LivingEntity entity;
        final GreatbowDrawCue cue = new GreatbowDrawCue();
        Voice voice;

        Draw(LivingEntity entity) {
            this.entity = entity;
        }

        /**
         * Fades the current voice if there is one; Voice.finish only starts the fade once, so
         * repeated calls are harmless.
         */
        void finish() {
            if (voice != null) {
                voice.finish();
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Entity ids from the old level could match new entities, so every voice is faded and all
        // state dropped before the new level is used.
        if (world != mc.level) {
            DRAWS.values().forEach(Draw::finish);
            DRAWS.clear();
            world = mc.level;
        }
        if (world == null || mc.isPaused()) {
            return;
        }
        // Ids of players with a sampled pose this tick; every other entry is pruned after the
        // loop.
        var seen = new java.util.HashSet<Integer>();
        for (var entity : world.players()) {
            if (!entity.isAlive()) {
                continue;
            }
            var pose = GreatbowCastVisual.sample(entity, 1);
            if (pose == null) {
                continue;
            }
            seen.add(entity.getId());
            var draw = DRAWS.get(entity.getId());
            // A matching id on a different entity object gets a fresh Draw, so the cue's state
            // restarts instead of carrying over.
            if (draw == null || draw.entity != entity) {
                if (draw != null) {
                    draw.finish();
                }
                draw = new Draw(entity);
                DRAWS.put(entity.getId(), draw);
            }
            // A true result from the cue starts a new sound; the old voice is faded first so only
            // the newest one plays at full volume.
            if (draw.cue.update(
                    pose.clip(), pose.hand().ordinal(), pose.time(), pose.release(), pose.linking())) {
                draw.finish();
                draw.voice = new Voice(entity);
                mc.getSoundManager().play(draw.voice);
            }
            // Reaching the release time fades the voice even if the cue did not fire this tick.
            if (pose.time() >= pose.release()) {
                draw.finish();
            }
        }
        // Drops draws whose player had no pose this tick, fading their voice instead of cutting it
        // off.
        DRAWS.entrySet().removeIf(e -> {
            if (seen.contains(e.getKey())) {
                return false;
            }
            e.getValue().finish();
            return true;
        });
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final LivingEntity entity;
        /**
         * -1 while playing; from 0 it counts fade-out ticks up to 4.
         */
        private int fade = -1;
        private int age;

        Voice(LivingEntity entity) {
            super(
                    SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                    SoundSource.PLAYERS,
                    SoundInstance.createUnseededRandom());
            this.entity = entity;
            this.volume = 0.45F;
            this.pitch = 1F;
            this.looping = false;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            position();
        }

        void finish() {
            if (fade < 0) {
                fade = 0;
            }
        }

        private void position() {
            this.x = entity.getX();
            this.y = entity.getY() + 1.0D;
            this.z = entity.getZ();
        }

        @Override
        public void tick() {
            if (net.minecraft.client.Minecraft.getInstance().level != entity.level()) {
                stop();
                return;
            }
            position();
            // Caps a voice at 40 ticks even if no one calls finish.
            if (!entity.isAlive() || ++age >= 40) {
                finish();
            }
            if (fade >= 0) {
                // Linear fade: fade 1 gives 0.45 * 0.75 = 0.3375, fade 2 gives 0.225, fade 3 gives
                // 0.1125, and at 4 the volume is 0 and the sound stops.
                volume = 0.45F * Math.max(0F, 1F - ++fade / 4F);
                if (fade >= 4) {
                    stop();
                }
            }
        }
    }

    private GreatbowDrawAudio() {}
}
