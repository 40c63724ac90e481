// Stand-in for Minecraft's SpriteTicker (the game isn't available here).
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void tickAndUpload(int frameX, int frameY);

    @Override void close();
}
