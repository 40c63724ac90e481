// Stand-in for Minecraft's Blocks (the game isn't available here): air and the floor's blocks, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only air and three solid cubes exist here, unlike Minecraft's full block set.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(true, false));
    public static final Block STONE = register("stone", new Block(false, true));
    public static final Block DEEPSLATE = register("deepslate", new Block(false, true));
    public static final Block DIRT = register("dirt", new Block(false, true));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
