package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonySourceSearches;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Item requests met from the colony's own land: the worker breaks the nearest source the Core's survey knows of and
 * its hand can break, and stores what it gathered.
 */
public final class CoreGatherWork {
    private static final String KIND = "ground";
    /** How many surveyed sources one search tests for a usable one. */
    private static final int CHECKS = 16;
    private static final long GIVE_UP_TICKS = 1200;
    /** How long a source the worker gave up on is passed by, so its searches find the next one. */
    private static final long SET_ASIDE_TICKS = 6000;
    /** Past 8 blocks the worker walks toward the source before it looks for a footing beside it. */
    private static final double REACH_SQR = 64.0;

    /** Game time of this worker's own last "none" answer, by item. */
    private final Map<Item, Long> ownNone = new HashMap<>();
    /** Sources this worker could not reach, with the game time until which its searches pass them by. */
    private final Map<BlockPos, Long> setAside = new HashMap<>();

    /** Whether the worker can take this item request now: storage still lacks the item and the land has a source it can break. */
    public boolean canStart(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (job.type() != ColonyJobType.ITEM || job.itemId() == null) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        return core.countStored(item) < job.targetCount() && source(worker, core, item) != null;
    }

    /** One step of the worker's gathering; false when it holds no item request. */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core, ServerLevel level) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null) {
            job = core.claimNextJob(worker, held -> canStart(worker, core, held)).orElse(null);
        }
        if (job == null || job.type() != ColonyJobType.ITEM || job.itemId() == null) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        // The request counts from storage: once storage holds what it asks for, the worker lets it go.
        int wanted = job.targetCount() - core.countStored(item);
        if (wanted <= 0) {
            core.releaseJob(worker, job.id(), "Storage holds the " + job.itemId().getPath());
            return false;
        }
        core.renewJobClaim(worker, job.id());
        int carried = SharedStorage.count(worker.inventory(), item);
        BlockPos source = carried >= wanted || CoreHaulWork.full(worker.inventory()) ? null : source(worker, core, item);
        if (source == null) {
            if (carried == 0) {
                core.releaseJob(worker, job.id(), "No source of " + job.itemId().getPath() + " on the land it could break");
                return false;
            }
            // What it gathered goes into storage, where it counts for the request.
            if (CoreHaulWork.store(worker, core, true)) {
                return true;
            }
            if (SharedStorage.count(worker.inventory(), item) > 0) {
                core.releaseJob(worker, job.id(), "No room in storage for " + job.itemId().getPath());
                return false;
            }
            return true;
        }
        UnitMind.think(worker, "Gathering " + job.itemId().getPath() + " at " + source.toShortString(), source);
        if (!CoreHarvestReach.canReach(worker, source)) {
            // A minute without getting nearer hands the job back, to be tried again later.
            if (UnitMind.of(worker).stuckTicks(level.getGameTime()) > GIVE_UP_TICKS) {
                setAside.put(source, level.getGameTime() + SET_ASIDE_TICKS);
                core.abandonJob(worker, job.id(), "Could not reach the " + job.itemId().getPath() + " at " + source.toShortString());
                return false;
            }
            if (worker.distanceToSqr(Vec3.atCenterOf(source)) > REACH_SQR || !CoreHarvestReach.approach(worker, source)) {
                worker.moveToWorkPosition(source);
            }
            return true;
        }
        CoreGroundHarvest.excavate(worker, core, source);
        return true;
    }

    /** The nearest surveyed source of the item the worker can break, remembered a while in the Core's searches; null when none. */
    private BlockPos source(CoreWorkerEntity worker, CoreBlockEntity core, Item item) {
        ColonySourceSearches searches = core.sourceSearches();
        long now = worker.level().getGameTime();
        setAside.values().removeIf(until -> until <= now);
        ColonySourceSearches.Found found = searches.get(KIND, worker, item, now);
        if (found != null && found.noneFor(worker, ownNone.get(item), now)) {
            return null;
        }
        if (found != null && found.pos() != null && usable(worker, core, found.pos())) {
            return found.pos();
        }
        BlockPos pos = core.survey().nearest(item, worker.blockPosition(), candidate -> !worker.level().getBlockState(candidate).isAir(),
                candidate -> usable(worker, core, candidate), CHECKS);
        searches.put(KIND, worker, item, pos, setAside.isEmpty(), now);
        if (pos == null) {
            ownNone.put(item, now);
        }
        return pos;
    }

    /**
     * A source the worker may break: not set aside, and no stone of the mine (its cells and its stair's walls), which
     * only its own stair reaches and its own digging takes.
     */
    private boolean usable(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos pos) {
        return !setAside.containsKey(pos) && !core.colonyMine().owns(pos) && !core.colonyMine().stairWall(pos)
                && CoreGroundHarvest.canExcavate(worker, core, pos);
    }
}
