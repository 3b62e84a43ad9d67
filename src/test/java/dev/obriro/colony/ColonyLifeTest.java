package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Core's life through the launcher: feeding through gifts and feed hauls (J29), lost units rebuilt (J30),
 * haul jobs that hand rebuild materials and chests to the Grafting Root (J31). Each test works in its own stretch of the world.
 */
class ColonyLifeTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    /** A Core called down at x, z, with its first units hatched; the player stands beside it. */
    static CoreBlockEntity colonyAt(int x, int z, String... before) {
        s.run("tp " + x + ".5 64 " + z + ".5", "/obriro spawn", "tick 100");
        s.run(before);
        s.run("tick " + (CoreGrowthEntity.RIPEN_TICKS + 100));
        return LoadedCoreIndex.nearest(s.level(), new BlockPos(x, 64, z), 4).orElseThrow();
    }

    static <T extends Entity> List<T> units(CoreBlockEntity core, Class<T> type) {
        return s.level().getEntitiesOfClass(type, new AABB(core.getBlockPos()).inflate(48),
                unit -> unit.isAlive() && core.ownsUnit(unit));
    }

    @Test
    void aGiftOfLivingMatterIsStoredHauledAndFedSoTheRootingEnds() {
        CoreBlockEntity core = colonyAt(-800, 0);
        // Dropped at the feet of a Gardener by the Core: picked up, stored, then hauled and held up to the Core.
        CoreWorkerEntity gardener = units(core, CoreWorkerEntity.class).get(0);
        String out = s.run("tp " + gardener.getX() + " 64 " + gardener.getZ(), "look 0 90", "drop oak_log 64", "tick 400");
        // The Gardener may have stepped off before the stack can be picked up: the stack is set at its feet again.
        for (int i = 0; i < 8 && !s.run("/obriro jobs").contains("haul minecraft:oak_log 64/64 [completed"); i++) {
            s.level().getEntitiesOfClass(ItemEntity.class, new AABB(core.getBlockPos()).inflate(48))
                    .forEach(stack -> stack.setPos(gardener.position()));
            out += s.run("tick 200");
        }
        String status = s.run("/obriro jobs", "/obriro status");
        assertTrue(status.contains("haul minecraft:oak_log 64/64 [completed") && status.contains("Feed the Core"), status);
        assertTrue(out.contains("core_colony:phase_sting") && !status.contains("Phase 1 Rooting"), out + status);
        assertTrue(status.contains("gifts 64/192"), status);
    }

    @Test
    void aLostBruteIsOwedAndRebuiltForXpAndBiomass() {
        CoreBlockEntity core = colonyAt(-800, 300, "/obriro setphase 3");
        int brutes = units(core, CoreBruteEntity.class).size();
        s.run("/kill @e[type=core_colony:brute,limit=1,sort=nearest]");
        s.run("tick 5");
        assertEquals("owed a rebuild: 1 Brute Guard", core.reinforcements().status());
        // Nothing stored to build it from: biomass stands in, the xp is always paid.
        s.run("/obriro add_xp 5", "/obriro biomass set 20", "tick 40");
        assertEquals("", core.reinforcements().status());
        assertEquals(4, core.storedXp());
        assertTrue(core.biomass().tenths() < 200 - ColonyBiomass.unitCost() + 20, "the unit's price was paid");
        s.run("tick " + (CoreGrowthEntity.RIPEN_TICKS + 40));
        assertEquals(brutes, units(core, CoreBruteEntity.class).size());
    }

    /** Revealed, a lost Brute waits for a Grafting Root that cannot grow: no biomass builds it without the Root. */
    @Test
    void aRebuildWaitsForTheGraftingRootThatCannotGrow() {
        CoreBlockEntity core = colonyAt(-800, 2400, "/obriro setphase 3");
        BlockPos root = core.coreCrafterSpot();
        s.run("/setblock " + root.getX() + " " + root.getY() + " " + root.getZ() + " minecraft:obsidian", "/obriro setphase 4", "tick 40");
        int brutes = units(core, CoreBruteEntity.class).size();
        s.run("/kill @e[type=core_colony:brute,limit=1,sort=nearest]", "tick 5", "/obriro add_xp 5", "/obriro biomass set 20", "tick 40");
        assertEquals("owed a rebuild: 1 Brute Guard (waits for the Grafting Root (still growing))", core.reinforcements().status());
        assertEquals(5, core.storedXp());
        assertTrue(core.biomass().tenths() > 200 - ColonyBiomass.unitCost(), "the unit's price was not paid");
        assertEquals(brutes - 1, units(core, CoreBruteEntity.class).size());
    }

    /** The Core's own turret grows on top of it with the other first bodies, and a lost one is rebuilt there. */
    @Test
    void theCoreGrowsItsOwnTurretAndRebuildsItWhenItDies() {
        // The player steps off the Core, where the turret grows.
        CoreBlockEntity core = colonyAt(-800, 1500, "tp -796.5 64 1504.5");
        // It grows once the first bodies beside the Core have hatched out of its way.
        s.run("tick " + (CoreGrowthEntity.RIPEN_TICKS + 100));
        List<CoreTurretEntity> turrets = units(core, CoreTurretEntity.class);
        assertEquals(1, turrets.size());
        assertEquals(core.getBlockPos().above(), turrets.get(0).blockPosition());
        s.run("/obriro setphase 2", "/kill @e[type=core_colony:turret,limit=1,sort=nearest]", "tick 5");
        assertEquals("owed a rebuild: 1 Seedpod Launcher", core.reinforcements().status());
        s.run("/obriro add_xp 11", "/obriro biomass set 20", "tick 40");
        assertEquals("", core.reinforcements().status());
        // It stands once the Growths of phase two around the Core have hatched.
        s.run("tick " + (CoreGrowthEntity.RIPEN_TICKS + 100));
        turrets = units(core, CoreTurretEntity.class);
        assertEquals(1, turrets.size());
        assertEquals(core.getBlockPos().above(), turrets.get(0).blockPosition());
    }

    @Test
    void aWorkerHaulsRebuildMaterialsFromStorageIntoTheGraftingRoot() {
        CoreBlockEntity core = colonyAt(-800, 600, "/obriro setphase 4");
        assertTrue(core.crafterForRebuilds() != null, "the Grafting Root stands");
        s.run("/kill @e[type=core_colony:worker,limit=1,sort=nearest]");
        core.setItem(5, new ItemStack(Items.COBBLESTONE, 20));
        core.setItem(6, new ItemStack(Items.STICK, 8));
        String out = s.run("tick 40", "/obriro jobs");
        assertTrue(out.contains("haul minecraft:cobblestone 0/12 [pending, unclaimed] Rebuild materials"), out);
        for (int i = 0; i < 12 && !core.reinforcements().status().isEmpty(); i++) {
            s.run("/obriro add_xp 1", "tick 100");
        }
        out = s.run("/obriro jobs");
        assertTrue(out.contains("haul minecraft:cobblestone 12/12 [completed") && out.contains("haul minecraft:stick 4/4 [completed"), out);
        // The rebuild took what was handed in.
        assertEquals("", core.reinforcements().status());
        assertEquals(0, core.crafterForRebuilds().rezHeld(Items.COBBLESTONE));
    }

    @Test
    void aStoredChestIsHauledIntoTheGraftingRootAndGrowsIntoAnInfestedChest() {
        CoreBlockEntity core = colonyAt(-800, 1200, "/obriro setphase 4");
        // Storage runs full and refuses a stack, so the colony wants an Infested Chest; a plain chest waits in storage.
        SharedStorage.invalidate(core);
        for (net.minecraft.world.Container container : SharedStorage.containers(s.level(), core)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                container.setItem(slot, new ItemStack(Items.NETHERITE_SCRAP, 64));
            }
        }
        core.setItem(0, new ItemStack(Items.CHEST));
        core.storageChangedOutside();
        assertFalse(core.canInsertStored(new ItemStack(Items.NETHERITE_SCRAP)));
        String out = s.run("/obriro biomass set 600", "tick 600", "/obriro jobs");
        for (int i = 0; i < 8 && !out.contains("haul minecraft:chest 1/1 [completed"); i++) out = s.run("tick 200", "/obriro jobs");
        assertTrue(out.contains("haul minecraft:chest 1/1 [completed") && out.contains(ColonyInfestedChests.CHEST_REASON), out);
        // The grove's saplings may have spent the biomass while the Gardeners were out for the torches' logs.
        s.run("/obriro biomass set 600", "tick 40");
        BlockPos spot = core.getBlockPos();
        assertTrue(BlockPos.betweenClosedStream(spot.offset(-3, 0, -3), spot.offset(3, 0, 3))
                .anyMatch(cell -> s.level().getBlockState(cell).is(dev.obriro.registry.ModBlocks.INFESTED_CHEST)));
    }

    @Test
    void onlyLivingMatterNoRequestWantsIsFedAndOneHaulAtATime() {
        CoreBlockEntity core = colonyAt(-800, 900);
        core.roomTendingRow(Items.OAK_LOG, 10, ColonyRequest.Priority.DEVELOPMENT, "test logs");
        core.setItem(3, new ItemStack(Items.COBBLESTONE, 30));
        core.setItem(4, new ItemStack(Items.OAK_LOG, 5));
        s.run("tick 40");
        assertTrue(feedHauls(core).isEmpty(), "stone is no food, and the requested logs stay");
        core.roomTendingRow(Items.OAK_LOG, 0, ColonyRequest.Priority.DEVELOPMENT, "test logs");
        core.setItem(7, new ItemStack(Items.BONE, 3));
        s.run("tick 40");
        assertEquals(1, feedHauls(core).stream().filter(job -> !job.state().isTerminal()).count());
        // A death before phase two is owed nothing.
        s.run("/kill @e[type=core_colony:worker,limit=1,sort=nearest]");
        assertEquals("", core.reinforcements().status());
    }

    @Test
    void aBodyStandingInTheDomesInnerWallDoesNotHoldTheBudding() {
        CoreBlockEntity core = colonyAt(-800, 1800);
        // A body that never moves stands in a cell of the wall's inner layer as the Budding begins.
        BlockPos cell = core.getBlockPos().offset(6, 0, 5);
        s.run("summon minecraft:sheep " + (cell.getX() + 0.5) + " 64 " + (cell.getZ() + 0.5));
        Sheep sheep = s.level().getEntitiesOfClass(Sheep.class, new AABB(cell)).get(0);
        sheep.setNoAi(true);
        s.run("/obriro setphase 2");
        // Units walking by may shove it: it is set back in its cell every second.
        for (int i = 0; i < 20; i++) {
            sheep.setPos(Vec3.atBottomCenterOf(cell));
            s.run("tick 20");
        }
        // The outer shell closes the Budding; the inner one closes in the Awakening, once the cell is left.
        assertTrue(s.run("/obriro status").contains("Phase 3 Awakening"));
        assertTrue(s.level().getBlockState(cell).isAir(), "the body still stands in its cell");
    }

    @Test
    void livingMatterInABrutesPackIsTakenToStorage() {
        CoreBlockEntity core = colonyAt(-800, 2100);
        CoreBruteEntity brute = units(core, CoreBruteEntity.class).get(0);
        brute.inventory().addItem(new ItemStack(Items.BEEF, 16));
        s.run("tick 200");
        assertEquals(0, SharedStorage.count(brute.inventory(), Items.BEEF));
        // Stored, or already on its way to the Core or fed.
        assertEquals(16, core.countStored(Items.BEEF)
                + feedHauls(core).stream().mapToInt(job -> job.completedCount() + job.inTransitCount()).sum());
    }

    static List<ColonyJob> feedHauls(CoreBlockEntity core) {
        return core.colonyJobs().stream().filter(CoreBlockEntity::isFeedHaul).toList();
    }

    @Test
    void colonyReadoutsAnswerAwayFromAnyCore() {
        String out = s.run("tp -800.5 64 -3000.5", "/obriro status", "/obriro jobs");
        assertTrue(out.contains("No loaded Core found within 96 blocks"), out);
        assertFalse(out.contains("Colony jobs"), out);
    }
}
