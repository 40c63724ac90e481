// Stand-in for Minecraft's RenderType (the game isn't available here): a named batch, nothing else.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = named("solid");
    private static final RenderType LIGHTNING = named("lightning");

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    private static RenderType named(String name) { return new RenderType(name, null, null, 0, false, false, null, null); }

    /**
     * The composite state is dropped, so the type carries only its name.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, null, null);
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType lightning() { return LIGHTNING; }
    /**
     * A new instance on every call here, so two calls with one texture give distinct objects,
     * while Minecraft caches one type per texture.
     */
    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid[" + texture + "]"); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent[" + texture + "]"); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return named("entity_translucent_emissive[" + texture + "]"); }

    protected static final class CompositeState {
        private CompositeState() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setShaderState(ShaderStateShard shard) { return this; }
            public Builder setTextureState(TextureStateShard shard) { return this; }
            public Builder setTransparencyState(TransparencyStateShard shard) { return this; }
            public Builder setLightmapState(LightmapStateShard shard) { return this; }
            public Builder setWriteMaskState(WriteMaskStateShard shard) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
