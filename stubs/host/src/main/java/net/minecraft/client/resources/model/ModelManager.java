// Stand-in for Minecraft's ModelManager (the game isn't available here): a model is baked (at the resource load, or
// on first use) from its json in the mods' resources (an item's under models/item/, a standalone one under models/): each layer texture
// of the json's own "textures" becomes one flat quad with that texture's sprite in the blocks atlas; a model
// without a json is the empty missing model.
package net.minecraft.client.resources.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BakedModel missing = flat(List.of(), new TextureAtlasSprite());
    private final TextureAtlas blocks = new TextureAtlas();
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();

    /**
     * Bakes on first request in this stub; Minecraft bakes everything at the resource load and
     * returns the missing model for an id it did not bake.
     */
    public BakedModel getModel(ModelResourceLocation id) { return baked.computeIfAbsent(id, this::bake); }

    public BakedModel getMissingModel() { return missing; }

    /** Host hook, the resource load: bakes these models (their sprites join the atlas). */
    public void bakeAll(Collection<ModelResourceLocation> ids) { ids.forEach(this::getModel); }

    /** The atlas the models' sprites are stitched into (only the blocks atlas here). */
    public TextureAtlas getAtlas(ResourceLocation location) { return blocks; }

    private BakedModel bake(ModelResourceLocation id) {
        String path = "assets/" + id.id().getNamespace() + "/models/" + (id.variant().equals("inventory") ? "item/" : "") + id.id().getPath() + ".json";
        try (InputStream in = ModelManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return missing;
            JsonObject textures = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
            List<BakedQuad> quads = new ArrayList<>();
            // Parent models and element boxes are not read here, while Minecraft resolves parents
            // and builds quads from elements.
            for (int i = 0; textures != null && textures.has("layer" + i); i++)
                quads.add(new BakedQuad(blocks.getSprite(ResourceLocation.parse(textures.get("layer" + i).getAsString()))));
            return quads.isEmpty() ? missing : flat(List.copyOf(quads), quads.get(0).getSprite());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A model of flat layers: its quads face no side (they are the unculled quads). */
    private static BakedModel flat(List<BakedQuad> quads, TextureAtlasSprite particle) {
        return new BakedModel() {
            @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? quads : List.of(); }
            @Override public TextureAtlasSprite getParticleIcon() { return particle; }
            @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
        };
    }
}
