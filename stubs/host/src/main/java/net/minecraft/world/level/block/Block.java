// Stand-in for Minecraft's Block (the game isn't available here): a kind of block with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockState defaultState;

    protected Block(boolean air, boolean solid) { defaultState = new BlockState(this, air, solid); }

    public final BlockState defaultBlockState() { return defaultState; }
    /**
     * Always air in this stub; Minecraft returns the block's registered item, and air only when
     * there is none.
     */
    @Override public Item asItem() { return Items.AIR; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
