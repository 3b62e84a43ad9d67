// Stands in for the host's InfestedBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

// A block that looks like its host block and hides a silverfish.
public class InfestedBlock extends Block {
    private final Block hostBlock;

    public InfestedBlock(Block hostBlock, BlockBehaviour.Properties properties) {
        super(properties);
        this.hostBlock = hostBlock;
    }

    public Block getHostBlock() {
        return hostBlock;
    }
}
