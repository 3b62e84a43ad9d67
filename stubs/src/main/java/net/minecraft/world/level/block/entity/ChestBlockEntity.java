// Stands in for the host's ChestBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity implements LidBlockEntity {
    /**
     * Neither value is ever updated here, so getOpenNess always gives 0, unlike the real chest.
     */
    private float openness;
    private float oldOpenness;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 27);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public float getOpenNess(float partialTick) {
        return oldOpenness + (openness - oldOpenness) * partialTick;
    }
}
