/*
 * At the AFTER_BLOCK_ENTITIES stage, reads the particle engine's NO_RENDER queue through the
 * ParticleQueues accessor. It draws every live FlightParticle whose box passes the frustum into
 * the SPELL_PARTICLES render type. One static immediate buffer source collects these vertices, and
 * the batch is closed once per frame.
 */
package com.bk.spellcraft.client;

import com.bk.spellcraft.mixin.ParticleQueues;
import com.bk.spellcraft.vfx.client.VfxRenderTypes;
import com.bk.spellcraft.vfx.flight.FlightParticle;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws flight spell particles queued in vanilla's {@code NO_RENDER} bucket,
 * which vanilla never renders itself, after block entities.
 */
@EventBusSubscriber(modid = "bks_spellcraft", value = Dist.CLIENT)
public final class SpellParticlePass {
    /**
     * A private 16 KiB buffer is reused every frame, so this batch stays apart from the level's
     * shared buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.immediate(new ByteBufferBuilder(16 * 1024));

    private SpellParticlePass() {}

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        // The event fires once per stage, so handling only this stage draws the particles once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        @SuppressWarnings({"unchecked", "rawtypes"}) Queue<Particle> particles =
            (Queue) ((ParticleQueues) mc.particleEngine).spellcraft$queues().get(ParticleRenderType.NO_RENDER);
        if (particles == null || particles.isEmpty()) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Frustum frustum = event.getFrustum();
        // The buffer is fetched only when the first particle is drawn, so a frame that skips every
        // particle opens no batch.
        VertexConsumer batch = null;
        try {
            for (Particle particle : particles) {
                if (!(particle instanceof FlightParticle) || !particle.isAlive()) continue;
                // A null frustum means no culling; every live flight particle is drawn.
                if (frustum != null && !frustum.isVisible(particle.getRenderBoundingBox(partialTick))) continue;
                if (batch == null) batch = BUFFERS.getBuffer(VfxRenderTypes.SPELL_PARTICLES);
                particle.render(batch, camera, partialTick);
            }
        } finally {
            // Ending the batch in finally flushes it even if a particle's render throws, so
            // nothing is left open for the next frame.
            if (batch != null) BUFFERS.endBatch(VfxRenderTypes.SPELL_PARTICLES);
        }
    }
}
