package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.registry.ModBlocks;
import launcher.Launcher;
import launcher.Session;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The colony's creatures through the launcher: the meteor (J2), the first Gardener growing in a Growth (J30),
 * a summoned unit joining the nearest Core and its goals in the lens (J9, J10), the Heart (J9).
 * Each test works in its own stretch of the flat world. Mob types stay out of this class's fields and
 * signatures, so the loader's mixin on Mob is applied before Mob is first loaded.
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

    @Test
    void theFirstGardenerRipensInAGrowthAndHatchesToWork() {
        // The lens used on the Core, looking at nothing else, lists its units and its Growths.
        s.run("tp 1000 64 1200", "/obriro spawn", "tick 100", "tp 1000 64 1210", "look 0 -90", "hold core_colony:colony_lens");
        String out = s.run("use 1000 64 1200");
        assertTrue(out.contains("Growing: a Gardener"), out);
        assertFalse(out.contains("  - Gardener"), out);
        out = s.run("tick 620", "use 1000 64 1200");
        assertTrue(out.contains("  - Gardener"), out);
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
}
