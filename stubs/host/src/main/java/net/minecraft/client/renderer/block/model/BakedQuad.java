// Stand-in for Minecraft's BakedQuad (the game isn't available here): only its sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BakedQuad {
    private final TextureAtlasSprite sprite;

    /**
     * Holds only a sprite; Minecraft's quad also carries vertices, tint and face.
     */
    public BakedQuad(TextureAtlasSprite sprite) { this.sprite = sprite; }

    public TextureAtlasSprite getSprite() { return sprite; }
}
