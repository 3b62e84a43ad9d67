package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The underground half of the core.
 *
 * A plain block with no behaviour of its own.
 */
public final class CoreCobblestoneBlock extends Block {

    /**
     * Properties come from the caller; the block adds no state of its own.
     */
    public CoreCobblestoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
