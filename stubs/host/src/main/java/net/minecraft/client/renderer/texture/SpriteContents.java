// Stand-in for Minecraft's SpriteContents (the game isn't available here): a mixin target; only the
// name the mixin shadows.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) { this.name = name; }

    public ResourceLocation name() { return name; }
}
