package com.bk.spellcraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Render type for translucent particles: the particle-sheet-translucent batch with depth write
 * switched off. If another mod already provides a {@code TranslucentParticleRenderType}, its
 * TYPE is reused instead of this one.
 */
public final class TranslucentParticleRenderType {
    private TranslucentParticleRenderType() {}

    private static final ParticleRenderType LOCAL = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            // The vanilla translucent sheet does the blend and texture setup.
            BufferBuilder buffer = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT.begin(tesselator, textureManager);
            // Set after begin so it overrides the depth mask that setup leaves. These particles
            // then do not occlude particles drawn after them.
            RenderSystem.depthMask(false);
            return buffer;
        }

        @Override
        public String toString() { return "BK_TRANSLUCENT_NO_DEPTH_WRITE"; }
    };

    /**
     * Shared instance when one of the known owner classes is present, found reflectively so this mod
     * loads without them; otherwise the local type.
     */
    public static final ParticleRenderType TYPE = sharedType();

    private static ParticleRenderType sharedType() {
        // Owners are tried in order and the first usable TYPE wins, so these mods share one render
        // type instead of several identical ones.
        for (String owner : new String[] {
                "com.er.client.TranslucentParticleRenderType",
                "com.bk.arts.client.TranslucentParticleRenderType"}) {
            try {
                Object shared = Class.forName(owner).getField("TYPE").get(null);
                // A TYPE field of any other type is skipped, and the next owner is tried.
                if (shared instanceof ParticleRenderType renderType) return renderType;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {}
        }
        return LOCAL;
    }
}
