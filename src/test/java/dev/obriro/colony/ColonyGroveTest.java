package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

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
        int held = root.outputHeld(sapling);
        assertTrue(held > 0 && held >= core.grove().look().toPlant(), held + " for " + core.grove().status());
        // Every spot has its sapling waiting: no more, though biomass is left.
        s.run("tick 200");
        assertEquals(held, root.outputHeld(sapling));
        assertTrue(core.biomass().tenths() >= ColonyCoreSaplings.COST_TENTHS);
    }
}
