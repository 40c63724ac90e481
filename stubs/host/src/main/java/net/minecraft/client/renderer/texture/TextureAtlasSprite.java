// Stand-in for Minecraft's TextureAtlasSprite (the game isn't available here): a sprite covering the
// whole texture (UV 0..1).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite() { this(new SpriteContents(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno"))); }

    public TextureAtlasSprite(SpriteContents contents) { this.contents = contents; }

    public SpriteContents contents() { return contents; }

    /**
     * Always the whole 0..1 range here; Minecraft's sprite covers only its own region of the
     * atlas.
     */
    public float getU0() { return 0F; }
    public float getU1() { return 1F; }
    public float getV0() { return 0F; }
    public float getV1() { return 1F; }

    /** The U at a fraction (0..1) of the sprite's width. */
    public float getU(float fraction) { return getU0() + (getU1() - getU0()) * fraction; }
    public float getV(float fraction) { return getV0() + (getV1() - getV0()) * fraction; }
}
