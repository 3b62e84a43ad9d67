package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rooms, lights, upkeep, territory and the mine of a Core called down from the launcher, each far from the others. */
class ColonyBuildingTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    /** Calls a Core down at x, 64, 0 and sets its phase. */
    static CoreBlockEntity core(int x, int phase) {
        String out = s.run("tp " + x + ".5 64 0.5", "/obriro spawn", "tick 200", "/obriro setphase " + phase);
        return LoadedCoreIndex.nearest(s.level(), new BlockPos(x, 64, 0), 8).orElseThrow(() -> new AssertionError(out));
    }

    /** Grows the bedroom, the tree farm and the farm at once, each planned once the one before stands. */
    static void growRooms(CoreBlockEntity core) {
        for (ColonyRoomType type : new ColonyRoomType[] {ColonyRoomType.BEDROOM, ColonyRoomType.TREE_FARM, ColonyRoomType.FARM}) {
            ColonyRoomGrower.growAllNow(core, s.level(), core.room(type));
            s.run("tick 40");
        }
    }

    /** A Worker summoned beside the Core, which it joins. */
    static CoreWorkerEntity worker(CoreBlockEntity core, int dx, int dz) {
        BlockPos at = core.getBlockPos().offset(dx, 0, dz);
        s.run("summon core_colony:worker " + at.getX() + " 64 " + at.getZ());
        return s.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(at).inflate(0.5), core::ownsUnit).get(0);
    }

    @Test
    void theStorageRoomGrowsOnBiomassAndWaitsWithoutIt() {
        assertTrue(s.run("tp 1500.5 64 0.5", "/obriro roomstatus").contains("No loaded Core found within 96 blocks"));
        CoreBlockEntity core = core(3000, 4);
        s.run("/obriro biomass set 0", "tick 40");
        String waiting = s.run("/obriro roomstatus");
        assertTrue(waiting.contains("Rooms: storage at 3000, 64, 14 building") && waiting.contains("waits for biomass"), waiting);
        int before = core.room(ColonyRoomType.STORAGE).progress();
        s.run("tick 100");
        assertEquals(before, core.room(ColonyRoomType.STORAGE).progress());
        String growing = s.run("/obriro biomass add 50", "tick 200", "/obriro roomstatus");
        assertTrue(core.room(ColonyRoomType.STORAGE).progress() > before, growing);
        assertFalse(growing.contains("null") || growing.contains("waits for biomass"), growing);
        assertTrue(core.biomass().tenths() < 500);
    }

    /** A growing room lays a dirt path under the way out of its gate, and the colony's road network owns it. */
    @Test
    void theStorageRoomLaysItsRoadAndTheColonyOwnsIt() {
        CoreBlockEntity core = core(27000, 4);
        s.run("/obriro biomass set 1000", "tick 40");
        for (int i = 0; i < 15 && core.room(ColonyRoomType.STORAGE).state() != RoomConstructionState.COMPLETE; i++) s.run("tick 200");
        List<BlockPos> roads = ColonyStructurePlanner.roomBlueprint(core.room(ColonyRoomType.STORAGE)).placements().stream()
                .filter(placement -> placement.role() == RoomPlacement.Role.ROAD).map(RoomPlacement::pos).toList();
        assertEquals(List.of(new BlockPos(27000, 63, 10)), roads, s.run("/obriro roomstatus"));
        assertTrue(s.level().getBlockState(roads.get(0)).is(Blocks.DIRT_PATH), s.run("/obriro roomstatus"));
        assertTrue(core.roadNetwork().owns(roads.get(0)), core.roadNetwork().ownedSegments().toString());
    }

    @Test
    void lightsAreFetchedFromTheStorageRoomThroughItsGateAndHung() {
        CoreBlockEntity core = core(6000, 4);
        assertTrue(s.run("/obriro prepare_storage").contains("Prepared the nearest Core's"));
        Container chest = SharedStorage.locations(s.level(), core).stream()
                .filter(location -> location.container() instanceof ChestBlockEntity).findFirst().orElseThrow().container();
        chest.setItem(0, new ItemStack(Items.TORCH, 4));
        chest.setItem(1, new ItemStack(Items.COBBLESTONE, 16));
        worker(core, 3, 3);
        s.run("tick 800");
        long hung = ColonyLighting.torchSpots(core.getBlockPos()).keySet().stream()
                .filter(spot -> s.level().getBlockState(spot).is(Blocks.WALL_TORCH)).count();
        assertTrue(hung > 0, s.run("/obriro jobs"));
        assertTrue(SharedStorage.count(chest, Items.TORCH) <= 4 - hung);
    }

    /** With no torch in the colony, the lighting has torches handcrafted; the coal and log it asks for are put into storage. */
    @Test
    void torchesTheColonyLacksAreHandcraftedAndHung() {
        CoreBlockEntity core = core(39000, 4);
        String asked = s.run("/obriro prepare_storage", "tick 400", "/obriro status");
        assertTrue(asked.contains("minecraft:coal [development] Raw materials for the colony's crafts"), asked);
        String jobs = s.run("put 38998 64 16 coal", "put 38998 64 16 oak_log", "summon core_colony:worker 39003 64 3", "tick 2400",
                "/obriro jobs");
        assertTrue(jobs.contains("craft minecraft:torch 4/4 [completed"), jobs);
        assertTrue(ColonyLighting.torchSpots(core.getBlockPos()).keySet().stream()
                .anyMatch(spot -> s.level().getBlockState(spot).is(Blocks.WALL_TORCH)), jobs);
    }

    /** A pickaxe dropped for the workers is picked up and taken in hand; a miner whose pack is full unloads it and digs on. */
    @Test
    void theMineIsDugOnlyByAWorkerWithAPickaxe() {
        CoreBlockEntity core = core(9000, 4);
        worker(core, 3, 3);
        s.run("tick 200");
        ColonyMine.Mine mine = core.colonyMine().mines().get(0);
        assertEquals(0, mine.stepsDug());
        // The Worker may be out for logs (the lighting's torches): a second one is summoned where the pickaxe lies.
        s.run("tp 9003.5 64 3.5", "look 0 90", "drop stone_pickaxe", "tick 40", "summon core_colony:worker 9003.5 64 3.5", "tick 600");
        mine = core.colonyMine().mines().get(0);
        assertTrue(mine.stepsDug() > 0, mine.toString());
        for (BlockPos cell : ColonyMine.workCells(mine, 0)) {
            assertTrue(s.level().getBlockState(cell).isAir(), cell.toString());
        }
        CoreWorkerEntity miner = s.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(core.getBlockPos()).inflate(64),
                worker -> worker.getMainHandItem().is(Items.STONE_PICKAXE)).get(0);
        List<Item> loads = List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT, Items.FLINT, Items.REDSTONE,
                Items.LAPIS_LAZULI, Items.EMERALD, Items.QUARTZ, Items.DIAMOND);
        for (int slot = 0; slot < miner.inventory().getContainerSize(); slot++) {
            miner.inventory().setItem(slot, new ItemStack(loads.get(slot % loads.size()), 64));
        }
        int dug = mine.stepsDug();
        s.run("tick 600");
        assertTrue(core.colonyMine().mines().get(0).stepsDug() > dug, core.colonyMine().mines().get(0).toString());
        assertTrue(SharedStorage.count(s.level(), core, Items.FLINT) >= 64, miner.inventory().toString());
    }

    /** A pickaxe put into colony storage is fetched by a Worker, which digs the mine with it. */
    @Test
    void aStoredPickaxeIsFetchedAndDigsTheMine() {
        CoreBlockEntity core = core(57000, 4);
        s.run("/obriro prepare_storage", "put 56999 64 16 iron_pickaxe", "summon core_colony:worker 57003 64 3", "tick 1500");
        assertTrue(core.colonyMine().mines().get(0).stepsDug() > 0, core.colonyMine().mines().get(0).toString());
        assertEquals(0, SharedStorage.count(s.level(), core, Items.IRON_PICKAXE));
    }

    /** The farm's hoe is crafted from planks, and the logs no recipe makes are asked for: a Worker claims more land for them. */
    @Test
    void theTerritoryIsTicketedAndTheFarmsHoeSendsAWorkerOutForLogs() {
        CoreBlockEntity core = core(12000, 4);
        assertEquals(25, core.claims().size());
        assertTrue(core.claims().claimed(core.getBlockPos().offset(32, 0, 32)));
        assertTrue(s.level().getChunkSource().tickets().stream()
                .anyMatch(ticket -> ticket.toString().contains("type=core_colony,")), "the Core's square is kept loaded");
        // Stored torches: the lighting has none crafted, so the logs are the hoe's.
        s.run("/obriro prepare_storage", "tick 40", "put 11998 64 16 torch 4");
        growRooms(core);
        CoreWorkerEntity worker = worker(core, 3, 3);
        String status = s.run("tick 400", "/obriro status");
        assertTrue(status.contains("minecraft:stone_hoe [development] A hoe to till the farm")
                && status.contains("minecraft:oak_log [development] Raw materials for the colony's crafts"), status);
        assertEquals(Items.OAK_LOG, core.explorationNeed());
        // The land has no log to gather: the request is left for exploration.
        core.colonyJobs().stream().filter(job -> job.itemId() != null && job.itemId().getPath().equals("oak_log")).forEach(job ->
                assertEquals("no source on the land it could break, or storage holds it", worker.whyNotJob(core, job)));
        // A walk the rooms block is given up after a while, and another frontier chunk is tried.
        for (int i = 0; i < 12 && core.claims().size() == 25; i++) s.run("tick 250");
        assertTrue(core.claims().size() > 25, core.claims().chunks().toString());
    }

    /**
     * The hoe's logs and cobblestone, which no recipe makes, are gathered by Workers from a tree and stones on the land;
     * the planks the sticks and the table share are crafted again once one of them used up the first.
     */
    @Test
    void workersGatherTheHoesLogsAndCobblestoneFromTheLand() {
        CoreBlockEntity core = core(42000, 4);
        s.run("/obriro prepare_storage", "tick 40", "put 41998 64 16 torch 4", "/setblock 42024 64 -20 oak_log",
                "/setblock 42024 65 -20 oak_log", "/setblock 42024 66 -20 oak_log", "/setblock 42024 67 -20 oak_leaves",
                "/setblock 42020 64 -20 stone", "/setblock 42020 64 -22 stone");
        growRooms(core);
        worker(core, 3, 3);
        List<BlockPos> sources = List.of(new BlockPos(42024, 64, -20), new BlockPos(42020, 64, -20), new BlockPos(42020, 64, -22));
        // Read as they happen, and the planks crafts by id: completed jobs leave the queue's kept history in time.
        boolean planks = false, sticks = false;
        java.util.Set<java.util.UUID> planksCrafts = new java.util.HashSet<>();
        for (int i = 0; i < 90 && !(planks && sticks && planksCrafts.size() > 1
                && sources.stream().allMatch(pos -> s.level().getBlockState(pos).isAir())); i++) {
            s.run("tick 200");
            List<ColonyJob> crafts = core.colonyJobs().stream().filter(job -> job.type() == ColonyJobType.CRAFT).toList();
            planks |= crafts.stream().anyMatch(job -> job.state() == ColonyJobState.COMPLETED && job.itemId().getPath().equals("oak_planks"));
            sticks |= crafts.stream().anyMatch(job -> job.state() == ColonyJobState.COMPLETED && job.itemId().getPath().equals("stick"));
            crafts.stream().filter(job -> job.itemId().getPath().equals("oak_planks")).forEach(job -> planksCrafts.add(job.id()));
        }
        String jobs = s.run("/obriro jobs");
        for (BlockPos source : sources) {
            assertTrue(s.level().getBlockState(source).isAir(), source + " " + jobs);
        }
        assertTrue(planks && sticks && planksCrafts.size() > 1, jobs);
    }

    /** The crafted hoe is no tool a Worker keeps: it goes into storage, so its craft is delivered, and the farm fetches it. */
    @Test
    void theCraftedHoeIsStoredAndItsCraftDelivered() {
        CoreBlockEntity core = core(60000, 4);
        s.run("/obriro prepare_storage", "tick 40", "put 59998 64 16 torch 4", "put 59998 64 16 stick 2",
                "put 59998 64 16 cobblestone 2", "put 59998 64 16 crafting_table");
        growRooms(core);
        worker(core, 3, 3);
        boolean delivered = false;
        for (int i = 0; i < 30 && !delivered; i++) {
            s.run("tick 200");
            delivered = core.colonyJobs().stream().anyMatch(job -> job.type() == ColonyJobType.CRAFT
                    && job.state() == ColonyJobState.COMPLETED && job.itemId().getPath().equals("stone_hoe"));
        }
        assertTrue(delivered, s.run("/obriro jobs"));
    }

    @Test
    void aBrokenShellBlockIsMendedByAWorker() {
        CoreBlockEntity core = core(15000, 4);
        s.run("tick 200");
        BlockPos shell = ColonyDome.wallCells(core.getBlockPos()).stream()
                .filter(pos -> s.level().getBlockState(pos).is(dev.obriro.registry.ModBlocks.CORE_SHELL)).findFirst().orElseThrow();
        core.insertStored(new ItemStack(Items.COBBLESTONE, 32));
        worker(core, 3, 3);
        // The lanterns' lighting jobs come first, then the mend.
        s.run("break " + shell.getX() + " " + shell.getY() + " " + shell.getZ(), "tick 600");
        String jobs = s.run("/obriro jobs");
        assertTrue(s.level().getBlockState(shell).is(dev.obriro.registry.ModBlocks.CORE_SHELL), jobs);
        assertTrue(jobs.contains("build core_colony:core_shell 1/1 [completed, unclaimed] Mend the shell at " + shell.toShortString()), jobs);
    }

    @Test
    void aPickaxeTheMineCannotUseDigsTheQuarryPit() {
        CoreBlockEntity core = core(18000, 5);
        s.run("/obriro prepare_storage", "tick 20");
        ColonyQuarry.Pit pit = core.quarry().open();
        assertTrue(pit != null, core.quarry().status());
        core.colonyMine().set(0, core.colonyMine().mines().get(0).withBlocked(true));
        worker(core, 3, 3).setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_PICKAXE));
        BlockPos corner = ColonyQuarry.corner(pit);
        long dug = 0;
        // The walk to the pit, 32 blocks out, sometimes takes longer than 600 ticks.
        for (int i = 0; i < 12 && dug == 0; i++) {
            s.run("tick 150");
            dug = BlockPos.betweenClosedStream(corner.atY(pit.top()), corner.offset(15, 0, 15).atY(pit.top()))
                    .filter(pos -> s.level().getBlockState(pos).isAir()).count();
        }
        assertTrue(dug > 0, core.quarry().status());
    }

    @Test
    void workersSleepInTheBedroomInTheirHalfsTurn() {
        CoreBlockEntity core = core(21000, 5);
        s.run("/obriro prepare_storage", "tick 20");
        ColonyRoomProject bedroom = core.room(ColonyRoomType.BEDROOM);
        assertTrue(bedroom != null, s.run("/obriro roomstatus"));
        ColonyRoomGrower.growAllNow(core, s.level(), bedroom);
        worker(core, 3, 3);
        worker(core, -3, 3);
        s.run("tick 400");
        assertTrue(s.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(core.getBlockPos()).inflate(32), core::ownsUnit)
                .stream().anyMatch(CoreWorkerEntity::isSleeping), core.bedroom().status(core));
    }

    @Test
    void theTreeFarmIsPlantedWithStoredSaplings() {
        CoreBlockEntity core = core(24000, 5);
        s.run("/obriro prepare_storage", "tick 40");
        ColonyRoomGrower.growAllNow(core, s.level(), core.room(ColonyRoomType.BEDROOM));
        s.run("tick 40");
        ColonyRoomGrower.growAllNow(core, s.level(), core.room(ColonyRoomType.TREE_FARM));
        core.insertStored(new ItemStack(Items.OAK_SAPLING, 4));
        // One of the two sleeps in its half's turn.
        worker(core, 3, 3);
        worker(core, -3, 3);
        s.run("tick 600");
        assertTrue(core.tending().look(ColonyRoomType.TREE_FARM).growing() > 0, core.tending().status(ColonyRoomType.TREE_FARM));
    }

    /** Dirt past four stacks in storage is surplus: a Gardener carrying some lays it on the Dirt pyramid. */
    @Test
    void surplusDirtIsLaidOnItsPyramid() {
        core(54000, 4);
        s.run("/obriro prepare_storage", "tick 40");
        for (int x : new int[] {53998, 53998, 53999, 53999, 54000}) s.run("put " + x + " 64 16 dirt 64");
        String out = s.run("summon core_colony:worker 54003 64 3", "tp 54004.5 64 4.5", "look 0 90", "drop dirt 64", "tick 1200",
                "break 53980 64 20");
        assertTrue(out.contains("broke minecraft:dirt at 53980, 64, 20"), out);
    }
}
