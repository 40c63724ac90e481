// Stand-in for Weapon Arts' TranslucentParticleRenderType (the add-on isn't available here): the shared TYPE the mod reuses.
package com.bk.arts.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;

public final class TranslucentParticleRenderType {
    public static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT.begin(tesselator, textureManager);
        }

        @Override
        public String toString() {
            return "BK_WEAPON_ARTS_TRANSLUCENT";
        }
    };

    private TranslucentParticleRenderType() {
    }
}
