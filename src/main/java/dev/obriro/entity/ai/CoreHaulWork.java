package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInfestedChests;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Haul jobs: the worker takes the job's item from storage and carries it to the job's destination, where it is
 * held up to the Core as an offering (feed hauls) or handed into the Grafting Root (rebuild materials, chests to grow);
 * a haul out of the Grafting Root takes what it grew into storage.
 */
public final class CoreHaulWork {
    private CoreHaulWork() {}

    /**
     * Whether the worker can take this haul now: it goes to the Core or a crafter, and the item is carried or stored;
     * a haul out of the Grafting Root while it holds the item.
     */
    public static boolean canStart(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (ColonyGrove.isCarryOut(job)) {
            return worker.level().getBlockEntity(job.destination()) instanceof CoreCrafterBlockEntity crafter
                    && crafter.outputHeld(BuiltInRegistries.ITEM.get(job.itemId())) > 0;
        }
        if (job.type() != ColonyJobType.HAUL || job.itemId() == null || job.destination() == null
                || !job.destination().equals(core.getBlockPos())
                && !(worker.level().getBlockEntity(job.destination()) instanceof CoreCrafterBlockEntity)) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        return SharedStorage.count(worker.inventory(), item) > 0 || core.countStored(item) > 0;
    }

    /** One step of the worker's haul; false when it holds none it can work. */
    public static boolean tick(CoreWorkerEntity worker, CoreBlockEntity core, ServerLevel level) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null) {
            job = core.claimNextJob(worker, held -> canStart(worker, core, held)).orElse(null);
        }
        // A haul it could do that is handed out at the Core: walk there for it.
        if (job == null && core.awaitsAtCore(worker, held -> canStart(worker, core, held))) {
            UnitMind.think(worker, "Walking to the Core for a haul order", core.getBlockPos());
            CoreMovement.moveToWorkPosition(worker, core.getBlockPos());
            return true;
        }
        if (job == null) {
            return store(worker, core, false);
        }
        if (job.type() != ColonyJobType.HAUL || job.itemId() == null || job.destination() == null) {
            return false;
        }
        core.renewJobClaim(worker, job.id());
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        int carried = SharedStorage.count(worker.inventory(), item);
        if (ColonyGrove.isCarryOut(job)) {
            return carryOut(worker, core, job, item, carried);
        }
        if (carried == 0) {
            return fetch(worker, core, job, item, "to haul");
        }
        BlockPos to = job.destination();
        if (worker.distanceToSqr(Vec3.atCenterOf(to)) > 9.0) {
            UnitMind.think(worker, "Hauling " + job.itemId().getPath() + " to " + to.toShortString(), to);
            worker.moveToWorkPosition(to);
            return true;
        }
        ItemStack load = SharedStorage.take(worker.inventory(), item, Math.min(carried, Math.max(1, job.outstandingCount())));
        int count = load.getCount();
        boolean handed = to.equals(core.getBlockPos()) ? ColonyOffering.offer(level, core, worker, load)
                : level.getBlockEntity(to) instanceof CoreCrafterBlockEntity crafter
                        && crafter.haulIn(load, ColonyInfestedChests.CHEST_REASON.equals(job.description()));
        if (!handed) {
            SharedStorage.insert(worker.inventory(), load);
            core.abandonJob(worker, job.id(), "The haul's destination took nothing");
            return true;
        }
        core.advanceJob(worker, job.id(), count, to);
        return true;
    }

    /** Fetches what the job still wants of the item from storage; false when none is left there. */
    static boolean fetch(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job, Item item, String purpose) {
        BlockPos source = core.storageSource(item).orElse(null);
        if (source == null) {
            core.releaseJob(worker, job.id(), "No " + job.itemId().getPath() + " left in storage");
            return false;
        }
        if (!core.storageInReach(worker, source)) {
            UnitMind.think(worker, "Fetching " + job.itemId().getPath() + " " + purpose, source);
            worker.moveToWorkPosition(source);
            return true;
        }
        ItemStack taken = core.takeStoredNear(worker, item, Math.max(1, job.outstandingCount()));
        ItemStack left = SharedStorage.insert(worker.inventory(), taken);
        if (!left.isEmpty()) {
            core.insertStored(left);
        }
        return true;
    }

    /** A haul out of the Grafting Root: the worker takes the item from its output and puts it into storage. */
    private static boolean carryOut(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job, Item item, int carried) {
        BlockPos root = job.destination();
        if (carried == 0) {
            if (worker.distanceToSqr(Vec3.atCenterOf(root)) > 9.0) {
                UnitMind.think(worker, "Fetching " + job.itemId().getPath() + " from the Grafting Root", root);
                worker.moveToWorkPosition(root);
                return true;
            }
            ItemStack taken = worker.level().getBlockEntity(root) instanceof CoreCrafterBlockEntity crafter
                    ? crafter.takeOutput(worker, item, Math.max(1, job.outstandingCount())) : ItemStack.EMPTY;
            if (taken.isEmpty()) {
                core.cancelJob(job, "The Grafting Root holds none");
                return false;
            }
            core.recordCarriedCargo(worker, job, taken.getCount());
            ItemStack left = SharedStorage.insert(worker.inventory(), taken);
            if (!left.isEmpty()) {
                worker.spawnAtLocation(left);
            }
            return true;
        }
        // Put into storage, the items count as delivered for the job.
        BlockPos storage = core.storageDestination(new ItemStack(item)).orElse(null);
        if (storage == null) {
            core.releaseJob(worker, job.id(), "No room in storage for " + job.itemId().getPath());
            return false;
        }
        if (!core.storageInReach(worker, storage)) {
            UnitMind.think(worker, "Carrying " + job.itemId().getPath() + " to storage", storage);
            worker.moveToWorkPosition(storage);
            return true;
        }
        core.depositFromUnit(worker, worker.inventory());
        return true;
    }

    /** Whether no slot of the pack is free. */
    public static boolean full(Container pack) {
        for (int slot = 0; slot < pack.getContainerSize(); slot++) {
            if (pack.getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Living matter the worker picked up goes into storage, where feed hauls find it; so do goods it carries (a gift
     * block's yield, credited to the giver once stored, or a chest's loot), and with {@code all} (a full pack) any cargo.
     * Bulk blocks of the spoil kinds otherwise stay in the pack for building, and reserve tools with the unit.
     */
    public static boolean store(CoreWorkerEntity worker, CoreBlockEntity core, boolean all) {
        boolean living = false;
        boolean goods = all;
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            ItemStack stack = worker.inventory().getItem(slot);
            living |= ColonyBiomass.isLivingMatter(stack);
            goods |= !stack.isEmpty() && CoreBlockEntity.spoilKind(stack.getItem()) == null && !CoreBlockEntity.isSphereReserveTool(stack);
        }
        if (!living && !(goods && !core.keepsNoMoreOf(worker, worker.inventory()))) {
            return false;
        }
        return carryToStorage(worker, core);
    }

    /** A guard's pack: living matter it picked up goes into storage too, as a worker's does. */
    public static <T extends Mob & CoreLaborer> boolean storeLivingMatter(T unit, CoreBlockEntity core) {
        for (int slot = 0; slot < unit.inventory().getContainerSize(); slot++) {
            if (ColonyBiomass.isLivingMatter(unit.inventory().getItem(slot))) {
                return carryToStorage(unit, core);
            }
        }
        return false;
    }

    /** Walks the unit's cargo to storage, true while on the way; once in reach it deposits what fits there. */
    private static <T extends Mob & CoreLaborer> boolean carryToStorage(T unit, CoreBlockEntity core) {
        BlockPos storage = core.storageDestination(unit.inventory());
        if (core.storageInReach(unit, storage)) {
            core.depositFromUnit(unit, unit.inventory());
            return false;
        }
        UnitMind.think(unit, "Taking its cargo to storage", storage);
        if (unit instanceof CoreWorkerEntity worker) {
            worker.moveToWorkPosition(storage);
        } else {
            CoreMovement.moveToWorkPosition(unit, storage);
        }
        return true;
    }
}
