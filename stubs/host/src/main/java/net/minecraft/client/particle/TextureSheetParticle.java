// Stand-in for Minecraft's TextureSheetParticle (the game isn't available here): a quad particle whose
// UVs come from its sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    /**
     * A null sprite gives the full 0..1 range in this stub, where Minecraft reads the sprite and
     * throws.
     */
    @Override protected float getU0() { return sprite == null ? 0F : sprite.getU0(); }
    @Override protected float getU1() { return sprite == null ? 1F : sprite.getU1(); }
    @Override protected float getV0() { return sprite == null ? 0F : sprite.getV0(); }
    @Override protected float getV1() { return sprite == null ? 1F : sprite.getV1(); }
}
