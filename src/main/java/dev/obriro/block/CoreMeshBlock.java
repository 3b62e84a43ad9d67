package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The see-through dome mesh of a Core. */
public class CoreMeshBlock extends Block {

    public static final MapCodec<CoreMeshBlock> CODEC = simpleCodec(CoreMeshBlock::new);

    public CoreMeshBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
