package dev.obriro.block.entity;

import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The chest block entity of an infested chest. */
public class InfestedChestBlockEntity extends ChestBlockEntity {

    public InfestedChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.INFESTED_CHEST, pos, state);
    }
}
