package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.MessageCapsuleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A landed message capsule; it holds a message. */
public class MessageCapsuleBlock extends BaseEntityBlock {

    public static final MapCodec<MessageCapsuleBlock> CODEC = simpleCodec(MessageCapsuleBlock::new);

    public MessageCapsuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MessageCapsuleBlockEntity(pos, state);
    }
}
