package dev.obriro.block.entity;

import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a landed message capsule. */
public class MessageCapsuleBlockEntity extends BlockEntity {

    public MessageCapsuleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MESSAGE_CAPSULE, pos, state);
    }
}
