package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.registry.ModBlocks;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The colony's items, used through the launcher's lines, far from spawn. */
class ColonyItemsTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    @AfterEach
    void back() {
        s.player.setCreative(false);
        s.run("hold air", "wear air head", "tp 0.5 64 0.5", "look 0 0");
    }

    /** J12: a thrown herbicide canister greys the living veins where it bursts. */
    @Test
    void herbicideGreysTheVeinsWhereItBursts() {
        BlockPos vein = new BlockPos(1030, 63, 0);
        s.level().setBlock(vein, ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
        assertTrue(InfestedGroundBlock.living(s.level().getBlockState(vein)));
        s.run("tp 1030.5 64 0.5", "look 0 90", "hold core_colony:herbicide", "use", "tick 10");
        assertTrue(s.level().getBlockState(vein).getValue(InfestedGroundBlock.DEAD));
        assertTrue(s.player.getMainHandItem().isEmpty(), "the thrown canister is used up");
    }

    /** J11: only a worn filled mask keeps the miasma out. */
    @Test
    void onlyAFilledMaskWorks() {
        s.run("wear core_colony:gas_mask");
        assertTrue(GasMaskItem.wornIn(s.player));
        s.run("wear core_colony:empty_gas_mask");
        assertFalse(GasMaskItem.wornIn(s.player));
    }

    /** J11: a used filter is washed in water, the whole stack at once; out of water nothing happens. */
    @Test
    void aUsedFilterIsWashedInWater() {
        s.run("tp 1040.5 64 0.5", "hold core_colony:used_gas_mask_filter 3", "use");
        assertTrue(s.player.getMainHandItem().is(ModBlocks.USED_GAS_MASK_FILTER));
        s.level().setBlock(new BlockPos(1040, 64, 0), Blocks.WATER.defaultBlockState(), 3);
        s.run("use");
        assertTrue(s.player.getMainHandItem().is(ModBlocks.WET_USED_GAS_MASK_FILTER));
        assertEquals(3, s.player.getMainHandItem().getCount());
        s.level().setBlock(new BlockPos(1040, 64, 0), Blocks.AIR.defaultBlockState(), 3);
    }

    /** J9: the lens answers creative players only. */
    @Test
    void theLensIsForCreativePlayersOnly() {
        s.run("tp 1050.5 64 0.5", "hold core_colony:colony_lens");
        assertFalse(s.run("use").contains("[Colony Lens]"));
        s.player.setCreative(true);
        assertTrue(s.run("use").contains("[chat to Dev] [Colony Lens] Nothing of the colony in sight"));
    }
}
