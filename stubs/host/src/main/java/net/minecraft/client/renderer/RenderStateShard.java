// Stand-in for Minecraft's RenderStateShard (the game isn't available here): named pieces of GL state
// that set up nothing; only the ones the mod's render types name.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected final String name;

    /**
     * The setup and clear runnables are dropped, so no shard changes any GL state, unlike
     * Minecraft, which runs them around each draw.
     */
    protected RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.name = name; }

    @Override public String toString() { return name; }

    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", null, null); }
    }

    protected static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture[" + texture + "]", null, null); }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name, null, null); }
    }

    protected static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", null, null); }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", null, null); }
    }
}
