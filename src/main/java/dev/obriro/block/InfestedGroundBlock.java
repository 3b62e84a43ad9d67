/*
 * Full block with one boolean state, DEAD, which defaults to false. The static living check lets
 * other code tell live infested ground from dead ground or any other block with one call on a
 * BlockState.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Living "vein" ground the colony lays; DEAD ground is grey. */
public class InfestedGroundBlock extends Block {

    public static final MapCodec<InfestedGroundBlock> CODEC = simpleCodec(InfestedGroundBlock::new);

    /** Grey, dead ground. */
    public static final BooleanProperty DEAD = BooleanProperty.create("dead");

    public InfestedGroundBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DEAD, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DEAD);
    }

    /** True for living infested ground. */
    public static boolean living(BlockState state) {
        // The instanceof test runs first, so getValue(DEAD) is only read on states that have the
        // property; any other block returns false instead of throwing.
        return state.getBlock() instanceof InfestedGroundBlock && !state.getValue(DEAD);
    }
}
