/*
 * Holds the mod's render types as statics: two entity types on one white texture, created once; a
 * per-texture cache of translucent emissive types; a particle type built with RenderType's
 * protected create and shards; and vanilla's lightning type for beams. The particle type uses the
 * particle shader and atlas (no blur, no mipmaps), translucent blending, the lightmap, colour-only
 * writes and a 1536-byte buffer.
 */
package com.bk.spellcraft.vfx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's render types: textured glow sheets, full-bright solid and glass figures, flat
 * position-colour beams, and the spell particle batch. Extends RenderType only to reach its
 * state shards; it is never constructed.
 */
public final class VfxRenderTypes extends RenderType {
    /** Untextured figures sample the middle (uv 0.5) of this white sheet. */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("bks_spellcraft", "textures/vfx/white.png");
    /**
     * Built once at class load; solid() always returns this same instance.
     */
    private static final RenderType SOLID = RenderType.entitySolid(WHITE);
    private static final RenderType SOLID_GLASS = RenderType.entityTranslucent(WHITE);
    /** One glow type per texture, so endBatch(glow(t)) flushes the batch getBuffer(glow(t)) opened. */
    private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();

    /**
     * Flight particles on the particle atlas, in the particle vertex format: translucent and
     * lit by their own light value, without depth write, like the translucent particle sheet.
     */
    public static final RenderType SPELL_PARTICLES = create("bks_spellcraft_spell_particles",
            DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, 1536, false, false,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(GameRenderer::getParticleShader))
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_PARTICLES, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    private VfxRenderTypes() {
        // Exists only to satisfy the superclass; it is private, so nothing outside this class can
        // construct one.
        super(null, null, null, 0, false, false, null, null);
    }

    /** Textured, translucent and emissive. */
    public static RenderType glow(ResourceLocation texture) {
        // The first call for a texture builds its type and later calls return that same object,
        // which keeps the getBuffer and endBatch keys equal.
        return GLOW.computeIfAbsent(texture, RenderType::entityTranslucentEmissive);
    }

    /** Opaque full-bright figures (NEW_ENTITY format, uv 0.5). */
    public static RenderType solid() {
        return SOLID;
    }

    /** Translucent full-bright figures (NEW_ENTITY format, uv 0.5). */
    public static RenderType solidGlass() {
        return SOLID_GLASS;
    }

    /** Untextured position-colour quads (beams). */
    public static RenderType flat() {
        // Delegates to vanilla's lightning type, used as is.
        return RenderType.lightning();
    }
}
