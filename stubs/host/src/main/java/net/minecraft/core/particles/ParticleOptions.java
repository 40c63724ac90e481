// Stand-in for Minecraft's ParticleOptions (the game isn't available here): what a level is told to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
