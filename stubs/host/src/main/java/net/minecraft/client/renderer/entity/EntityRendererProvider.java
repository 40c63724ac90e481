// Stand-in for Minecraft's EntityRendererProvider (the game isn't available here).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        /**
         * Holds nothing here; Minecraft's context carries the game's renderers and managers.
         */
        public Context() {}
    }
}
