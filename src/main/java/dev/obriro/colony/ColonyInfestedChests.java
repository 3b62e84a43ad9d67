package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Infested Chest: a chest the Crafter grows from a plain chest and places at a free overflow
 * spot beside the Core once storage runs short.
 */
public final class ColonyInfestedChests {
    private ColonyInfestedChests() {
    }

    /**
     * Biomass is counted in tenths, so one chest costs 50.0 biomass.
     */
    public static final long COST_TENTHS = 500;
    /**
     * Counted only within the box scanned by standing().
     */
    public static final int LIMIT = 8;
    // Above this many free storage slots no chest is wanted, unless storage was recently full.
    static final int FREE_SLOTS = 6;
    public static final String CHEST_REASON = "A chest for an Infested Chest";

    private static final long COUNT_TICKS = 100;
    // Cached chest counts per Core as {count, game time}, reused for COUNT_TICKS.
    private static final Map<CoreBlockEntity, long[]> COUNTS = new WeakHashMap<>();

    /**
     * 1 when the revealed, running colony is short of storage, can afford a chest, stands below the
     * limit and has a spot for one; otherwise 0.
     */
    public static int wanted(CoreBlockEntity core) {
        // The cheap checks come first. The block scan in standing() and the spot search run only
        // when storage is actually short.
        if (!(core.getLevel() instanceof ServerLevel) || core.colonyOver() || !core.phase().revealed()) {
            return 0;
        }
        if (core.freeStorageSlots() > FREE_SLOTS && !core.storageRecentlyFull()) {
            return 0;
        }
        if (core.biomass().tenths() < COST_TENTHS || standing(core, (ServerLevel) core.getLevel()) >= LIMIT) {
            return 0;
        }
        // Never more than 1, so at most one chest is sought at a time.
        return core.overflowChestSpot((ServerLevel) core.getLevel()) == null ? 0 : 1;
    }

    /** One chest at a time, through the Tending's row, minus the chests the Crafter already holds; returns that need. */
    public static int planChest(CoreBlockEntity core, CoreCrafterBlockEntity crafter) {
        // Chests already waiting as input, or already grown, count against the need. Wanting 1
        // while holding 1 plain chest requests 0. The max() keeps the row from going negative.
        int need = Math.max(0, wanted(core) - crafter.inputHeld(Items.CHEST)
                - crafter.outputHeld(ModBlocks.INFESTED_CHEST_ITEM));
        core.roomTendingRow(Items.CHEST, need, ColonyRequest.Priority.DEVELOPMENT, CHEST_REASON);
        return need;
    }

    /** Places a grown Infested Chest at the overflow spot; false if there is no spot or no chest. */
    public static boolean grow(ServerLevel level, CoreBlockEntity core, CoreCrafterBlockEntity crafter) {
        // The spot is checked before takeGrown, so a grown chest is only taken once there is
        // somewhere to put it.
        BlockPos spot = core.overflowChestSpot(level);
        if (spot == null || crafter.takeGrown(ModBlocks.INFESTED_CHEST_ITEM).isEmpty()) {
            return false;
        }
        // Face toward the Core.
        BlockPos c = core.getBlockPos();
        // The y difference is passed as 0 to aim horizontally. For example, a spot at core +3 x,
        // -1 z gives WEST.
        Direction facing = Direction.getNearest(c.getX() - spot.getX(), 0, c.getZ() - spot.getZ());
        // ChestBlock.FACING only holds horizontal directions, so any vertical result falls back to
        // NORTH.
        if (facing.getAxis().isVertical()) {
            facing = Direction.NORTH;
        }
        level.setBlockAndUpdate(spot, ModBlocks.INFESTED_CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, facing));
        Vec3 at = Vec3.atCenterOf(spot);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.83f, 0.24f, 0.96f), 1.2f),
                at.x, at.y, at.z, 24, 0.4, 0.4, 0.4, 0.0);
        level.playSound(null, spot, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS, 1.0f, 0.8f);
        SharedStorage.invalidate(core);
        // Drops the cached count so the next wanted() sees the new chest now, rather than up to
        // 100 ticks later.
        COUNTS.remove(core);
        return true;
    }

    /** How many Infested Chests stand within 8 blocks of the Core (3 vertically), briefly cached. */
    static int standing(CoreBlockEntity core, ServerLevel level) {
        // The count is reused for COUNT_TICKS (5 seconds at 20 ticks per second). A chest broken
        // meanwhile is still counted until then.
        long now = level.getGameTime();
        long[] count = COUNTS.get(core);
        if (count != null && now - count[1] < COUNT_TICKS) {
            return (int) count[0];
        }
        int found = 0;
        BlockPos c = core.getBlockPos();
        // A 17 x 7 x 17 box, 2023 positions, centred on the Core.
        for (BlockPos pos : BlockPos.betweenClosed(
                c.offset(-8, -3, -8), c.offset(8, 3, 8))) {
            if (level.getBlockState(pos).is(ModBlocks.INFESTED_CHEST)) {
                found++;
            }
        }
        COUNTS.put(core, new long[]{found, now});
        return found;
    }

}
