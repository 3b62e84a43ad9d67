/*
 * Decides whether a worker may dig a given terrain block, and digs it. canExcavateGround checks
 * the block itself; canExcavate also needs no living entity in the block or the space above it;
 * excavate also needs ownership, no current target and reach. excavate stages the drops in a copy
 * of the inventory, breaks the block only if all of them fit, and then copies the staged inventory
 * back.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.BrokenBlockXp;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitTools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Safety and legality checks for worker-mined ordinary terrain blocks. */
public final class CoreGroundHarvest {
    private CoreGroundHarvest() { }

    public static <T extends Mob & CoreLaborer> boolean canExcavate(
            T worker, CoreBlockEntity core, BlockPos pos) {
        return canExcavateGround(worker, core, pos)
                && unoccupied(worker.level(), pos);
    }

    public static boolean unoccupied(Level level, BlockPos pos) {
        // The box is the block grown one up, so an entity standing on the block counts as
        // occupying it.
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).expandTowards(0.0, 1.0, 0.0), LivingEntity::isAlive).isEmpty();
    }

    /**
     * Harvest legality of the block itself; neither reach nor entities standing on the block are
     * checked here.
     */
    public static <T extends Mob & CoreLaborer> boolean canExcavateGround(
            T worker, CoreBlockEntity core, BlockPos pos) {
        Level world = worker.level();
        // Also rejects colony room and reserved construction blocks, grove-owned blocks, and
        // blocks with a falling block above that would drop into the hole.
        if (!world.hasChunkAt(pos) || world.getBlockState(pos).isAir()
                || world.getBlockEntity(pos) != null
                || world.getBlockEntity(pos.above()) != null
                || core.isColonyRoomBlock(pos)
                || core.isReservedRoomConstruction(pos)
                || core.grove().owner(pos) != null
                || world.getBlockState(pos.above()).getBlock() instanceof FallingBlock) return false;

        BlockState state = world.getBlockState(pos);
        // Only these natural terrain and ore kinds are ever dug.
        boolean natural = state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.COPPER_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES)
                || CoreWayfinder.desertStone(state);
        // Rejects fluid-logged blocks, blocks with negative hardness, and blocks the worker's
        // tools cannot break.
        if (!natural || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(world, pos) < 0.0F || !UnitTools.breaks(worker, state)) return false;
        // Refuse blocks next to any fluid or an unloaded chunk.
        for (Direction side : Direction.values()) {
            if (!world.hasChunkAt(pos.relative(side))
                    || !world.getFluidState(pos.relative(side)).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Breaks the block for the worker. Every drop must fit the worker's inventory before the
     * block is broken, so nothing is lost when the inventory is full.
     */
    public static <T extends Mob & CoreLaborer> boolean excavate(
            T worker, CoreBlockEntity core, BlockPos pos) {
        if (!(worker.level() instanceof ServerLevel level) || !core.ownsUnit(worker)
                || worker.getTarget() != null || !CoreHarvestReach.canReach(worker, pos)
                || !canExcavate(worker, core, pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Drops are worked out with no block entity and an empty tool stack.
        List<ItemStack> drops = Block.getDrops(
                state, level, pos, null, worker, ItemStack.EMPTY);
        // A copy is filled so the fit test never changes the real inventory when it fails.
        SimpleContainer staged = new SimpleContainer(worker.inventory().getContainerSize());
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            staged.setItem(slot, worker.inventory().getItem(slot).copy());
        }
        for (ItemStack drop : drops) {
            // Any leftover from an insert means the drops do not fit, and the block stays.
            if (!SharedStorage.insert(staged, drop.copy()).isEmpty()) return false;
        }
        // destroyBlock with false drops no items, so the staged drops are the only items the
        // worker gains.
        if (!UnitBlockBreaking.ready(worker, pos) || !level.destroyBlock(pos, false, worker)) return false;
        BrokenBlockXp.afterBreak(level, pos, state, worker);
        // The staged copy replaces the inventory only after the break has succeeded.
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            worker.inventory().setItem(slot, staged.getItem(slot));
        }
        return true;
    }
}
