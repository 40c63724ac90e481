// Stand-in for Minecraft's ParticleRenderType (the game isn't available here): named batches; begin
// sets up nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType NO_RENDER = named("NO_RENDER");

    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    private static ParticleRenderType named(String name) {
        return new ParticleRenderType() {
            // Every type gives null here; in Minecraft only NO_RENDER does, while the sheets begin
            // quad buffers.
            @Override public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) { return null; }
            @Override public String toString() { return name; }
        };
    }
}
