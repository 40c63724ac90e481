// Stand-in for Minecraft's GameRenderer (the game isn't available here): the main camera; no shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    /**
     * Always null in this stub, where Minecraft returns the loaded particle shader.
     */
    public static ShaderInstance getParticleShader() { return null; }
}
