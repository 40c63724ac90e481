// Stand-in for Minecraft's TextureAtlas (the game isn't available here): the atlas ids, and the sprites stitched
// into an atlas: a texture's sprite is made on first use (art isn't shipped: its .png.mcmeta, when present, gives
// the animation), and the animated ones are stepped once per client tick.
package net.minecraft.client.renderer.texture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private final List<SpriteTicker> tickers = new ArrayList<>();

    /** The sprite of a texture (namespace:path under textures/, without .png). */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any name makes a new sprite on first use in this stub; Minecraft's atlas gives the
        // missing sprite for a name it did not stitch.
        return sprites.computeIfAbsent(name, n -> {
            TextureAtlasSprite sprite = new TextureAtlasSprite(contents(n));
            SpriteTicker ticker = sprite.contents().createTicker();
            if (ticker != null) tickers.add(ticker);
            return sprite;
        });
    }

    /** Host hook, once per client tick (the texture manager's tick): steps every animated sprite. */
    public void cycleAnimationFrames() {
        for (SpriteTicker ticker : tickers) ticker.tickAndUpload(0, 0);
    }

    private static SpriteContents contents(ResourceLocation name) {
        String meta = "assets/" + name.getNamespace() + "/textures/" + name.getPath() + ".png.mcmeta";
        try (InputStream in = TextureAtlas.class.getClassLoader().getResourceAsStream(meta)) {
            JsonObject animation = in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animation");
            // Without a frames list the sprite is still here, while Minecraft derives the frames
            // from the image's height.
            if (animation == null || !animation.has("frames")) return new SpriteContents(name);
            return new SpriteContents(name, animation.getAsJsonArray("frames").size(),
                    animation.has("frametime") ? animation.get("frametime").getAsInt() : 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
