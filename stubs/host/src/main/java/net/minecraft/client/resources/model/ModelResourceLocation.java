// Stand-in for Minecraft's ModelResourceLocation (the game isn't available here).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, "standalone"); }

    /** An item's model (models/item/<path>.json). */
    public static ModelResourceLocation inventory(ResourceLocation id) { return new ModelResourceLocation(id, "inventory"); }

    @Override public String toString() { return id + "#" + variant; }
}
