package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server block-break extras and experience without a player or tool: the block is
 * treated as broken with an empty stack, and the breaker may be any entity.
 */
public final class BrokenBlockXp {
    private BrokenBlockXp() {
    }

    public static void afterBreak(ServerLevel level, BlockPos pos, BlockState state, Entity breaker) {
        afterBreak(level, pos, state, breaker, ItemStack.EMPTY);
    }

    /** The same, broken with this tool (its enchantments count). */
    public static void afterBreak(ServerLevel level, BlockPos pos, BlockState state, Entity breaker, ItemStack tool) {
        // False stops vanilla experience dropping here; experience is computed and dropped only
        // once, below.
        state.spawnAfterBreak(level, pos, tool, false);
        int xp = EnchantmentHelper.processBlockExperience(
                level, tool, state.getExpDrop(level, pos, null, breaker, tool));
        if (xp > 0) state.getBlock().popExperience(level, pos, xp);
    }
}
