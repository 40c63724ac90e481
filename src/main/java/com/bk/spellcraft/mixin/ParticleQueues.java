/*
 * Exposes ParticleEngine's private particles map, which holds one particle queue per render type,
 * through a Mixin accessor. Callers reach it by casting the engine to this interface.
 */
package com.bk.spellcraft.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface ParticleQueues {
    @Accessor("particles") Map<ParticleRenderType, Queue<Particle>> spellcraft$queues();
}
