// Stand-in for Minecraft's RenderSystem (the game isn't available here): GL state calls are no-ops.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void depthMask(boolean write) {}
}
