/*
 * Sets rules on one shared Core at x 500 by calling its methods directly. Jobs are claimed, held,
 * released and abandoned, and workers that are never added to the level stand in place. Stored
 * items are counted across the Core and a chest nearby, and a worker can take them only when it
 * stands within reach.
 */
package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the colony's work rests on: claims at the Core, give-ups, and storage in reach. */
class CoreRulesTest {
    static Session s;
    /**
     * This Core is found once and used by both tests.
     */
    static CoreBlockEntity core;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
        s.run("tp 500.5 64 0.5", "/obriro spawn", "tick 400");
        core = LoadedCoreIndex.nearest(s.level(), new BlockPos(500, 64, 0), 8).orElseThrow();
    }

    /** A worker that stands at x, z beside the Core (not added to the level, so its own AI stays still). */
    static CoreWorkerEntity workerAt(double dx, double dz) {
        CoreWorkerEntity worker = ModEntities.WORKER.create(s.level());
        BlockPos at = core.getBlockPos();
        // Adding 0.5 centres the worker on the Core's block, so dx 2 puts it two blocks east of
        // that centre.
        worker.moveTo(at.getX() + 0.5 + dx, at.getY(), at.getZ() + 0.5 + dz, 0.0F, 0.0F);
        return worker;
    }

    @Test
    void beforeRevelationOrdersAreHandedOutAtTheCoreOnly() {
        // Incubation comes before revelation, so jobs can only be claimed at the Core.
        core.setPhaseForDebug(ColonyPhase.INCUBATION);
        core.roomTendingRow(Items.STICK, 4, ColonyRequest.Priority.DEVELOPMENT, "test sticks");
        CoreWorkerEntity far = workerAt(40, 0);
        CoreWorkerEntity near = workerAt(2, 0);
        // The filter keeps only this request's jobs, so other work the Core has pending cannot
        // match.
        var wanted = (java.util.function.Predicate<ColonyJob>) job -> "test sticks".equals(job.description());
        assertTrue(core.claimNextJob(far, wanted).isEmpty());
        // The worker 40 blocks out gets nothing, but it is told to wait at the Core.
        assertTrue(core.awaitsAtCore(far, wanted));
        ColonyJob job = core.claimNextJob(near, wanted).orElseThrow();
        assertEquals(job.id(), core.claimedJob(near).orElseThrow().id());
        // One job per unit, and a held job is nobody else's.
        assertTrue(core.claimNextJob(near, wanted).isEmpty());
        assertTrue(core.claimNextJob(workerAt(-2, 0), wanted).isEmpty());
        // Released, it is open again; given up, it waits before another try.
        core.releaseJob(near, job.id(), "test");
        assertEquals(ColonyJobState.PENDING, job.state());
        // Released, the job goes back to pending, so the same worker can claim it again.
        core.claimNextJob(near, wanted).orElseThrow();
        core.abandonJob(near, job.id(), "test");
        // After the abandon even another worker gets nothing, because the job waits before its
        // next try.
        assertTrue(core.claimNextJob(workerAt(-2, 0), wanted).isEmpty());
        // The row set to 0 withdraws the request.
        core.roomTendingRow(Items.STICK, 0, ColonyRequest.Priority.DEVELOPMENT, "test sticks");
        assertTrue(core.wantedRequests().stream().noneMatch(request -> "test sticks".equals(request.reason())));
    }

    @Test
    void storageIsPooledAndTakenOnlyWithinReach() {
        BlockPos chestPos = core.getBlockPos().offset(3, 0, 0);
        s.run("place " + chestPos.getX() + " " + chestPos.getY() + " " + chestPos.getZ() + " chest");
        ((Container) s.level().getBlockEntity(chestPos)).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        core.storageChangedOutside();
        core.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        // 20 in the chest and 5 in the Core make 25.
        assertEquals(25, core.countStored(Items.COBBLESTONE));
        // A worker at 30, 30 is out of reach of both stores and gets an empty stack.
        assertTrue(core.takeStoredNear(workerAt(30, 30), Items.COBBLESTONE, 10).isEmpty());
        // A worker at 3, 1 stands beside the chest and takes the full 10.
        assertEquals(10, core.takeStoredNear(workerAt(3, 1), Items.COBBLESTONE, 10).getCount());
        assertTrue(core.consumeStored(Items.COBBLESTONE, 15));
        // 25 less 10 taken leaves 15. Consuming all 15 succeeds, and then one more fails.
        assertFalse(core.consumeStored(Items.COBBLESTONE, 1));
    }
}
