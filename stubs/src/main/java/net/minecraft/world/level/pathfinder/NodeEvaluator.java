// Stands in for the host's NodeEvaluator.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// How a kind of mover judges the blocks a path may go through.
public abstract class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canFloat;

    public static boolean isBurningBlock(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK);
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
