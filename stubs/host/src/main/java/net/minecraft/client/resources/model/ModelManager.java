// Stand-in for Minecraft's ModelManager (the game isn't available here): no models are baked, so every
// lookup gives the empty missing model.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BakedModel missing = new BakedModel() {
        private final TextureAtlasSprite sprite = new TextureAtlasSprite();

        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
        @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
    };

    public BakedModel getModel(ModelResourceLocation id) { return missing; }

    public BakedModel getMissingModel() { return missing; }
}
