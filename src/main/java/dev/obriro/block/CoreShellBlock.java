package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A shell block, which can also serve as a socket.
 */
public final class CoreShellBlock extends Block {

    /** Marks a shell block as a socket. */
    public static final BooleanProperty SOCKET = BooleanProperty.create("socket");

    public CoreShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new shell is always a plain shell; a socket must set SOCKET explicitly.
        registerDefaultState(stateDefinition.any().setValue(SOCKET, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOCKET);
    }

    /** A slot matches if it holds exactly the planned state, or a shell block of the planned kind whatever its socket. */
    public static boolean matchesPlan(BlockState actual, BlockState planned) {
        if (actual.equals(planned)) return true;
        // A planned shell accepts any shell of that block whatever its SOCKET value; every other
        // block needs the exact state.
        return planned.getBlock() instanceof CoreShellBlock && actual.is(planned.getBlock());
    }

    /**
     * Whether a state is a slot: a core block, or a shell block marked as a socket.
     */
    public static boolean isSlot(BlockState state) {
        // && binds tighter than ||, so SOCKET is read only from shell blocks, which have the
        // property.
        return state.getBlock() instanceof CoreBlock
                || state.getBlock() instanceof CoreShellBlock && state.getValue(SOCKET);
    }
}
