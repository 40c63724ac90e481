// Stand-in for Minecraft's SpriteContents (the game isn't available here): a mixin target; the name the
// mixin shadows, and an animation (frames from the texture's .mcmeta, no pixels) whose ticker uploads each new
// frame; uploads are not made but counted (uploadedFrames), so a run can show them.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    /** Host hook: animation frames uploaded, counted per sprite name; the launcher prints and clears it. */
    public static final Map<String, Integer> uploadedFrames = new TreeMap<>();

    private final ResourceLocation name;
    private final int frames, frameTime;
    private final NativeImage[] byMipLevel = new NativeImage[0];

    public SpriteContents(ResourceLocation name) { this(name, 1, 1); }

    /** Host: a sprite with an animation of this many frames, each shown frameTime ticks. */
    public SpriteContents(ResourceLocation name, int frames, int frameTime) {
        this.name = name;
        this.frames = frames;
        this.frameTime = Math.max(1, frameTime);
    }

    public ResourceLocation name() { return name; }

    /** The animation's ticker, or null for a still sprite. */
    public SpriteTicker createTicker() {
        if (frames <= 1) return null;
        return new SpriteTicker() {
            private int frame, subFrame;

            @Override public void tickAndUpload(int x, int y) {
                // Every frame lasts frameTime ticks, in order, here; Minecraft honors per-frame
                // times and the index order of the frame list, and can interpolate.
                if (++subFrame < frameTime) return;
                subFrame = 0;
                frame = (frame + 1) % frames;
                upload(x, y, 0, 0, byMipLevel);
            }

            @Override public void close() {}
        };
    }

    private void upload(int x, int y, int frameX, int frameY, NativeImage[] images) {
        uploadedFrames.merge(name.toString(), 1, Integer::sum);
    }
}
