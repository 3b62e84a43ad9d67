// Stands in for the host's BlockItem.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    // Places the block in the clicked spot if it can be replaced, else beside the clicked face. Listeners of the
    // place event may refuse it, and then what was there is put back.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        BlockPos pos = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        BlockState old = level.getBlockState(pos);
        if (!old.canBeReplaced()) return InteractionResult.FAIL;
        // The state values the stack carries (its block-state component) go to the placed block.
        BlockState placed = context.getItemInHand()
                .getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).apply(block.defaultBlockState());
        if (!level.setBlock(pos, placed, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (!level.isClientSide
                && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player)).isCanceled()) {
            level.setBlock(pos, old, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
