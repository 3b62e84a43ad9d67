package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A SubCore egg; CRACK shows how far it has cracked. */
public class SubCoreEggBlock extends Block {

    public static final MapCodec<SubCoreEggBlock> CODEC = simpleCodec(SubCoreEggBlock::new);

    /** Crack stage, 0 (whole) to 3. */
    public static final IntegerProperty CRACK = IntegerProperty.create("crack", 0, 3);

    /** Light level for each CRACK value, indexed by CRACK. */
    public static final int[] LIGHT = {2, 4, 6, 8};

    public SubCoreEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(CRACK, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CRACK);
    }
}
