package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyRoomTending;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grove jobs: the worker plants a stored Core sapling on a grove spot, or cuts a grown grove tree down into its pack.
 */
public final class CoreGroveWork {
    private static final long GIVE_UP_TICKS = 1200;

    private CoreGroveWork() {}

    /** Whether the worker can take this grove job now: a planting while the sapling is carried or stored, a harvest while its tree stands. */
    public static boolean canStart(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (ColonyGrove.isHarvestJob(job)) {
            return worker.level().getBlockState(job.destination()).is(BlockTags.LOGS);
        }
        Item sapling = ColonyGrove.isPlantJob(job) ? BuiltInRegistries.ITEM.get(job.itemId()) : null;
        return sapling != null && (SharedStorage.count(worker.inventory(), sapling) > 0 || core.countStored(sapling) > 0);
    }

    /** One step of the worker's grove job; false when it holds none. */
    public static boolean tick(CoreWorkerEntity worker, CoreBlockEntity core, ServerLevel level) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null) {
            job = core.claimNextJob(worker, held -> canStart(worker, core, held)).orElse(null);
        }
        boolean plant = ColonyGrove.isPlantJob(job);
        if (!plant && !ColonyGrove.isHarvestJob(job)) {
            return false;
        }
        core.renewJobClaim(worker, job.id());
        BlockPos spot = job.destination();
        if (plant ? !ColonyGrove.wants(level, spot) : !level.getBlockState(spot).is(BlockTags.LOGS)) {
            core.cancelJob(job, "The grove spot needs it no more");
            return false;
        }
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        if (plant) {
            if (SharedStorage.count(worker.inventory(), item) == 0) {
                return CoreHaulWork.fetch(worker, core, job, item, "for the grove");
            }
            // The sapling the worker carries for the grove counts as carried, so the Grafting Root grows no other for it.
            core.recordCarriedCargo(worker, job, 1);
        }
        if (worker.distanceToSqr(Vec3.atCenterOf(spot)) > 9.0) {
            // A minute without getting nearer hands the job back, to be tried again later.
            if (UnitMind.of(worker).stuckTicks(level.getGameTime()) > GIVE_UP_TICKS) {
                core.abandonJob(worker, job.id(), "Could not reach the grove spot");
                return false;
            }
            UnitMind.think(worker, (plant ? "Planting" : "Harvesting") + " the grove at " + spot.toShortString(), spot);
            worker.moveToWorkPosition(spot);
            return true;
        }
        if (plant) {
            BlockState sapling = ColonyRoomTending.plantFor(item);
            if (!level.getBlockState(spot).canBeReplaced() || !sapling.canSurvive(level, spot) || !level.setBlock(spot, sapling, 3)) {
                core.abandonJob(worker, job.id(), "The grove spot took no sapling");
                return true;
            }
            SharedStorage.take(worker.inventory(), item, 1);
            core.deliverJob(worker, job.id(), 1, spot);
            return true;
        }
        ItemStack tool = UnitTools.forBlock(worker, level.getBlockState(spot));
        if (!UnitBlockBreaking.ready(worker, spot, tool)) {
            return true;
        }
        // Cutting its trunk at the spot brings the whole tree down, its logs and leaves into the worker's pack.
        for (BlockPos pos : ColonyGrove.tree(level, spot)) {
            for (ItemStack drop : Block.getDrops(level.getBlockState(pos), level, pos, null, worker, tool)) {
                ItemStack left = SharedStorage.insert(worker.inventory(), drop);
                if (!left.isEmpty()) {
                    Block.popResource(level, pos, left);
                }
            }
            level.destroyBlock(pos, false, worker);
        }
        UnitTools.wear(worker, tool);
        core.advanceJob(worker, job.id(), 1, spot);
        return true;
    }
}
