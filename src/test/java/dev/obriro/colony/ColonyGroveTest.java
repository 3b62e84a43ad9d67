package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The grove's Core saplings (J36): the Grafting Root grows them from biomass while the grove has spots to plant. */
class ColonyGroveTest {

    @Test
    void theGraftingRootGrowsACoreSaplingForEachGroveSpotStillToPlant() {
        Session s = Launcher.start(false);
        s.run("tp -1400.5 64 1400.5", "/obriro spawn", "tick 200", "/obriro setphase 4", "tick 800");
        CoreBlockEntity core = LoadedCoreIndex.nearest(s.level(), new BlockPos(-1400, 64, 1400), 4).orElseThrow();
        CoreCrafterBlockEntity root = core.crafterForRebuilds();
        assertNotNull(root, "the Grafting Root stands");
        Item sapling = ColonyCoreSaplings.coreSaplingOf(core.grove().kind());
        assertEquals(0, root.outputHeld(sapling), "no biomass, no sapling");
        s.run("/obriro biomass add 1000", "tick 400");
        int grown = grown(s, core, sapling);
        assertTrue(grown > 0 && grown >= core.grove().look().toPlant(), grown + " for " + core.grove().status());
        // Every spot has its sapling: no more, though biomass is left.
        s.run("tick 200");
        assertEquals(grown, grown(s, core, sapling));
        assertTrue(core.biomass().tenths() >= ColonyCoreSaplings.COST_TENTHS);
    }

    /** The Core saplings grown so far: waiting in the Grafting Root, stored, carried by Workers, or planted (or grown) on the ring. */
    static int grown(Session s, CoreBlockEntity core, Item sapling) {
        int grown = core.crafterForRebuilds().outputHeld(sapling) + core.countStored(sapling);
        for (CoreWorkerEntity worker : s.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(core.getBlockPos()).inflate(64))) {
            grown += SharedStorage.count(worker.inventory(), sapling);
        }
        return grown + (int) BlockPos.betweenClosedStream(core.getBlockPos().offset(-14, 0, -14), core.getBlockPos().offset(14, 0, 14))
                .filter(pos -> s.level().getBlockState(pos).is(Block.byItem(sapling)) || s.level().getBlockState(pos).is(BlockTags.LOGS)).count();
    }

    /** A grown Core sapling is carried out of the Grafting Root into storage and planted on a grove spot; a tree there is cut down. */
    @Test
    void aGrownCoreSaplingIsCarriedOutAndPlantedAndAGroveTreeIsHarvested() {
        Session s = Launcher.start(false);
        s.run("tp 1400.5 64 -1399.5", "/obriro spawn", "tick 200", "/obriro setphase 4", "tick 800", "/obriro prepare_storage",
                "/obriro biomass add 1000", "summon core_colony:worker 1403 64 -1397", "tick 1500");
        CoreBlockEntity core = LoadedCoreIndex.nearest(s.level(), new BlockPos(1400, 64, -1400), 4).orElseThrow();
        Block sapling = Block.byItem(ColonyCoreSaplings.coreSaplingOf(core.grove().kind()));
        BlockPos planted = BlockPos.betweenClosedStream(core.getBlockPos().offset(-14, 0, -14), core.getBlockPos().offset(14, 0, 14))
                .filter(pos -> s.level().getBlockState(pos).is(sapling)).findFirst().map(BlockPos::immutable)
                .orElseThrow(() -> new AssertionError(s.run("/obriro jobs")));
        s.run("/setblock " + planted.getX() + " 64 " + planted.getZ() + " oak_log");
        // Read while the completed job is still in the queue's kept history.
        // Read from the queue, as /obriro jobs lists only its first 24 jobs.
        String harvested = "Harvest the grove tree at " + planted.toShortString();
        java.util.function.BooleanSupplier done = () -> core.colonyJobs().stream()
                .anyMatch(job -> harvested.equals(job.description()) && job.state() == dev.obriro.colony.job.ColonyJobState.COMPLETED);
        String jobs = "";
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) jobs = s.run("tick 20", "/obriro jobs");
        assertFalse(s.level().getBlockState(planted).is(BlockTags.LOGS), jobs);
        assertTrue(done.getAsBoolean(), jobs);
    }
}
