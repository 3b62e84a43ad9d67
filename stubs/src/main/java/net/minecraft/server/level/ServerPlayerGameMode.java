// Stands in for the host's ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

// What a player does to blocks: breaking them and right-clicking them.
public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    // The player breaks the block: listeners may refuse it; survival players get its drops.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return level.destroyBlock(pos, !player.isCreative(), player);
    }

    // The player right-clicks a block: listeners may stop it; a container's menu opens unless the player sneaks
    // with something in hand; otherwise the held item is used on the block.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean bypass = player.isShiftKeyDown() && !stack.isEmpty();
        // Chests, barrels and the like open their menu; other blocks that only store things do not.
        if (!bypass && level.getBlockEntity(pos) instanceof BaseContainerBlockEntity container) {
            System.out.println("[screen] " + player.getGameProfile().getName() + " opened the container at "
                    + pos.toShortString() + " (" + container.getContainerSize() + " slots)");
            return InteractionResult.SUCCESS;
        }
        if (!bypass) {
            InteractionResult used = level.getBlockState(pos).useWithoutItem(level, player, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
    }
}
