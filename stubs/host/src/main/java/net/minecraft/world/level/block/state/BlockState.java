// Stand-in for Minecraft's BlockState (the game isn't available here): a block's state; air or a full solid cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean air, solid;

    public BlockState(Block block, boolean air, boolean solid) { this.block = block; this.air = air; this.solid = solid; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return air; }
    /**
     * Ignores level and pos: a full cube or nothing, where Minecraft asks the block for its shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return solid ? Shapes.block() : Shapes.empty(); }
    @Override public String toString() { return block.toString(); }
}
