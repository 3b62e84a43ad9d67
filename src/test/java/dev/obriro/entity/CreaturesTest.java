package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.colony.CoreInfection;
import dev.obriro.registry.ModBlocks;
import java.util.List;
import launcher.Launcher;
import launcher.Session;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The colony's creatures through the launcher: the meteor (J2), the first Gardener growing in a Growth (J30),
 * a summoned unit joining the nearest Core and its goals in the lens (J9, J10), the Heart (J9), a Mite (J36).
 * Each test works in its own stretch of the flat world.
 */
class CreaturesTest {
    private static Session s;

    @BeforeAll
    static void start() {
        s = Launcher.start(false);
        s.player.setCreative(true);
    }

    private static boolean core(int x, int y, int z) {
        return s.level().getBlockState(new BlockPos(x, y, z)).is(ModBlocks.CORE);
    }

    @Test
    void meteorFallsWhereThePlayerStandsAndLandingPlacesTheCore() {
        String out = s.run("tp 1000 64 1000", "/obriro spawn");
        assertTrue(out.contains("A meteor is coming down at 1000, 64, 1000"), out);
        assertFalse(core(1000, 64, 1000), "the Core stands only once the meteor lands");
        out = s.run("tick 60");
        assertTrue(out.contains("The meteor landed: a Core stands at 1000, 64, 1000"), out);
        assertTrue(core(1000, 64, 1000));
    }

    @Test
    void meteorCrashesThroughShallowCoverButStopsOnDeepCover() {
        // One block of stone six above: the rock breaks through it down to the ground.
        String out = s.run("tp 1100 64 1000", "place 1100 70 1000 stone", "/obriro spawn");
        assertTrue(out.contains("will crash down through the blocks to 1100, 64, 1000"), out);
        s.run("tick 60");
        assertTrue(core(1100, 64, 1000));
        assertTrue(s.level().getBlockState(new BlockPos(1100, 70, 1000)).isAir(), "the cover was broken");
        // Unbreakable cover: it lands on the first block in its way instead.
        out = s.run("tp 1200 64 1000", "place 1200 75 1000 bedrock", "/obriro spawn");
        assertTrue(out.contains("will land on the first block in its way, at 1200, 76, 1000"), out);
        s.run("tick 60");
        assertTrue(core(1200, 76, 1000));
        assertFalse(core(1200, 64, 1000));
    }

    /** Crashing through shallow cover, the rock's sweep spares a chest and bedrock beside its column. */
    @Test
    void meteorCrashingThroughCoverSparesContainersAndUnbreakableBlocksBesideIt() {
        s.run("tp 1300 64 1000", "place 1300 70 1000 stone", "place 1301 66 1000 chest", "place 1299 68 1000 bedrock");
        String out = s.run("/obriro spawn");
        assertTrue(out.contains("will crash down through the blocks to 1300, 64, 1000"), out);
        s.run("tick 60");
        assertTrue(core(1300, 64, 1000));
        assertTrue(s.level().getBlockState(new BlockPos(1301, 66, 1000)).is(Blocks.CHEST), "the chest stands");
        assertTrue(s.level().getBlockState(new BlockPos(1299, 68, 1000)).is(Blocks.BEDROCK), "the bedrock stands");
    }

    @Test
    void theFirstGardenerRipensInAGrowthAndHatchesLinkedToItsCore() {
        BlockPos at = new BlockPos(1000, 64, 1200);
        AABB near = new AABB(at).inflate(16);
        s.run("tp 1000 64 1200", "/obriro spawn", "tick 100");
        List<CoreGrowthEntity> gardeners = s.level().getEntitiesOfClass(CoreGrowthEntity.class, near,
                growth -> growth.kind() == CoreGrowthEntity.Kind.WORKER);
        assertFalse(gardeners.isEmpty());
        assertTrue(s.level().getEntitiesOfClass(CoreWorkerEntity.class, near).isEmpty());
        // Ripe after RIPEN_TICKS: the same body steps out, still linked to its Core.
        s.run("tick " + (CoreGrowthEntity.RIPEN_TICKS + 20));
        assertFalse(gardeners.get(0).isAlive());
        List<CoreWorkerEntity> workers = s.level().getEntitiesOfClass(CoreWorkerEntity.class, near);
        assertFalse(workers.isEmpty());
        workers.forEach(worker -> assertEquals(at, worker.obriRo$getCorePos()));
    }

    @Test
    void aSummonedWorkerJoinsTheNearestCoreAndRunsItsWork() {
        s.run("tp 1000 64 1400", "/obriro spawn", "tick 60");
        String out = s.run("tp 1010 64 1410", "summon core_colony:worker 1010.5 64 1413", "tick 5",
                "look 0 0", "hold core_colony:colony_lens", "use");
        // The header names the Core's phase only for a linked unit; the goal list goes through the mixin.
        assertTrue(out.contains("role general, Rooting"), out);
        assertTrue(out.contains("Instincts: work"), out);
    }

    @Test
    void theHeartBeatsOnItsCoreOnceHatched() {
        // Phase 5 hatches the Heart out of the Core; the lens looks down on it.
        s.run("tp 1000 64 1600", "/obriro spawn", "tick 60", "/obriro setphase 5");
        String out = s.run("tick 20", "tp 1000.5 67.5 1600.5", "look 0 90", "hold core_colony:colony_lens", "use");
        assertTrue(out.contains("Heart:") && out.contains("beating"), out);
    }

    @Test
    void aMiteHopsToABodyAndInfectsIt() {
        s.run("tp 1000 64 1800", "/obriro spawn", "tick 60", "tp 1010 64 1810");
        s.player.setCreative(false);
        try {
            s.run("summon core_colony:mite 1012 64 1812", "tick 200");
            assertTrue(CoreInfection.infected(s.player));
            // It burrowed in and is gone.
            assertTrue(s.level().getEntitiesOfClass(CoreMiteEntity.class, new AABB(new BlockPos(1010, 64, 1810)).inflate(8)).isEmpty());
        } finally {
            s.player.removeEffect(CoreInfection.effect());
            s.player.getPersistentData().remove(CoreInfection.MARK);
            s.player.setCreative(true);
        }
    }
}
