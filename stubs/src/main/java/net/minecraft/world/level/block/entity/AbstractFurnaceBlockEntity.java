// Stands in for the host's AbstractFurnaceBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

// Slots: 0 input, 1 fuel, 2 result.
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }
}
