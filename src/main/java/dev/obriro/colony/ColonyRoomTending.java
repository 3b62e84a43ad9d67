package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Keeps the tree farm and the farm tended.
 *
 * <p>Once the Core is revealed and a room stands, its ground is looked over, the supplies it needs
 * are requested, and a build-shaped tending job is kept open while there is work a worker could do
 * there.</p>
 */
public final class ColonyRoomTending {
    public static final ResourceLocation JOB = ResourceLocation.fromNamespaceAndPath(
            "core_colony",
            "tend_room");

    public static final String SAPLING_REASON = "Saplings for the tree farm";
    public static final String SEED_REASON = "Seeds for the farm";
    public static final String HOE_REASON = "A hoe to till the farm";
    public static final String BREAD_REASON = "Bread from the farm's wheat";

    public static final int BREAD_STOCK = 16;
    /** At most this many seeds are requested at once. */
    private static final int SEED_ROW = 16;

    /** The vanilla saplings the tree farm plants. */
    public static final List<Item> SAPLINGS = List.of(
            Items.OAK_SAPLING, Items.BIRCH_SAPLING, Items.SPRUCE_SAPLING, Items.JUNGLE_SAPLING,
            Items.ACACIA_SAPLING, Items.CHERRY_SAPLING);

    /** True for the job this class issued, whatever room it is for. */
    public static boolean isJob(ColonyJob job) {
        // The job is matched by its target alone, so jobs for both rooms qualify.
        return job != null && JOB.equals(job.targetId());
    }

    /** Every sapling a worker may plant: the Core's own ones and the vanilla ones. */
    public static List<Item> plantable() {
        // The Core's saplings come first. A new list is built on every call.
        ArrayList<Item> all = new ArrayList<>(ModBlocks.CORE_SAPLING_ITEMS);
        all.addAll(SAPLINGS);
        return all;
    }

    public static boolean plantable(ItemStack stack) {
        // An empty stack is never plantable.
        return !stack.isEmpty()
                && (SAPLINGS.contains(stack.getItem()) || ColonyCoreSaplings.isCoreSapling(stack.getItem()));
    }

    /** The sapling that grows this leaf block, or null for other blocks. */
    public static Item saplingOf(net.minecraft.world.level.block.state.BlockState leaves) {
        if (leaves.is(Blocks.OAK_LEAVES)) {
            return Items.OAK_SAPLING;
        }
        if (leaves.is(Blocks.BIRCH_LEAVES)) {
            return Items.BIRCH_SAPLING;
        }
        if (leaves.is(Blocks.SPRUCE_LEAVES)) {
            return Items.SPRUCE_SAPLING;
        }
        if (leaves.is(Blocks.JUNGLE_LEAVES)) {
            return Items.JUNGLE_SAPLING;
        }
        if (leaves.is(Blocks.ACACIA_LEAVES)) {
            return Items.ACACIA_SAPLING;
        }
        if (leaves.is(Blocks.CHERRY_LEAVES)) {
            return Items.CHERRY_SAPLING;
        }
        return null;
    }

    /** What a room's ground currently looks like. */
    public record Look(int empty, int growing, int trees, int leafy, int untilled, int unsown, int sprouting,
                       int ripe) {
        /**
         * Looks are reported as all zeros for rooms that have not been looked at.
         */
        static final Look NONE = new Look(0, 0, 0, 0, 0, 0, 0, 0);
    }

    private final Map<ColonyRoomType, Look> looks = new EnumMap<>(ColonyRoomType.class);

    /** How far above a spot a log still counts as a tree standing over it. */
    private static final int TREE_TOP = 12;

    public Look look(ColonyRoomType type) {
        // Rooms without a current look report NONE.
        return looks.getOrDefault(type, Look.NONE);
    }

    public String status(ColonyRoomType type) {
        Look look = look(type);
        if (type == ColonyRoomType.TREE_FARM) {
            // Both empty and leafy spots count as to plant.
            return "9 spots: " + look.growing() + " saplings, " + look.trees()
                    + " trees, " + ((look.empty() + look.leafy())) + " to plant";
        }
        return "80 cells: " + look.sprouting() + " wheat growing, " + look.ripe() + " ripe, "
                + look.unsown() + " to sow, " + look.untilled() + " to till";
    }


    // ===== planning ==================================================================

    /** Looks at both rooms and keeps their tending job and their requested supplies up to date. */
    public void plan(CoreBlockEntity core) {
        // On the client, or before the Core is revealed, nothing is recomputed and earlier looks
        // stay as they were.
        if (!core.phase().revealed() || !(core.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        for (ColonyRoomType type : new ColonyRoomType[]{ColonyRoomType.TREE_FARM, ColonyRoomType.FARM}) {
            ColonyRoomProject room = core.room(type);
            // Dropping the look makes status report zeros for a room that no longer stands.
            if (room == null || !CoreBlockEntity.roomStands(room)) {
                looks.remove(type);
                continue;
            }
            Look look = look(core, level, room);
            looks.put(type, look);
            if (type == ColonyRoomType.TREE_FARM) {
                // Keep every spot supplied.
                int toPlant = look.empty() + look.leafy();
                // Never more than the 9 spots. For example, 6 empty and 5 leafy still ask for 9
                // saplings.
                core.roomTendingRow(saplingKind(core), Math.min(toPlant, 9),
                        ColonyRequest.Priority.CONVENIENCE, SAPLING_REASON);
            } else {
                // For example, 30 untilled and 10 unsown cells ask for 16 seeds.
                core.roomTendingRow(Items.WHEAT_SEEDS, Math.min(look.untilled() + look.unsown(), SEED_ROW),
                        ColonyRequest.Priority.CONVENIENCE, SEED_REASON);
                // A hoe is only asked for while ground still needs tilling and none is at hand.
                boolean hoeWanted = look.untilled() > 0 && !hoeAvailable(core, level);
                // A count of 0 is passed whenever no hoe is wanted.
                core.roomTendingRow(Items.STONE_HOE, hoeWanted ? 1 : 0,
                        ColonyRequest.Priority.DEVELOPMENT, HOE_REASON);
                // Keep a stock of bread from the farm's wheat.
                core.roomTendingRow(Items.BREAD, BREAD_STOCK, ColonyRequest.Priority.CONVENIENCE,
                        BREAD_REASON);
            }
            ensureJob(core, level, room, look, now);
        }
    }

    private static Look look(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        int empty = 0;
        int growing = 0;
        int trees = 0;
        int leafy = 0;
        int untilled = 0;
        int unsown = 0;
        int sprouting = 0;
        int ripe = 0;
        // Saplings are checked before logs, logs before leaves, and leaves before air. A leafy
        // spot under a standing tree therefore counts as a tree, not as something to clear.
        if (room.type() == ColonyRoomType.TREE_FARM) {
            for (var spot : ColonyStructurePlanner.treeFarmSpots(room.center())) {
                // Spots in unloaded chunks or without dirt below are left out of every tally, so
                // the four counts can add up to less than 9.
                if (!level.hasChunkAt(spot) || !level.getBlockState(spot.below()).is(BlockTags.DIRT)) {
                    continue;
                }
                BlockState state = level.getBlockState(spot);
                if (state.is(BlockTags.SAPLINGS)) {
                    growing++;
                } else if (state.is(BlockTags.LOGS) || treeStandsOver(level, spot)) {
                    // A trunk on the spot or standing over it.
                    trees++;
                } else if (clearedForPlanting(state) || wayOnSpot(core, level, spot)) {
                    // Leaves or a torch on the spot, or a way crossing it.
                    leafy++;
                } else if (state.isAir() || state.canBeReplaced()) {
                    // Air, or something replaceable such as grass.
                    empty++;
                }
                // Anything else on the spot is not counted.
            }
        } else {
            for (var cell : ColonyStructurePlanner.farmCells(room.center())) {
                if (!level.hasChunkAt(cell)) {
                    continue;
                }
                BlockState soil = level.getBlockState(cell);
                BlockState above = level.getBlockState(cell.above());
                // Farmland is checked first, so a tilled cell is never counted as untilled.
                // Anything on farmland other than a crop or air goes uncounted.
                if (soil.is(Blocks.FARMLAND)) {
                    if (above.getBlock() instanceof CropBlock crop) {
                        if (crop.isMaxAge(above)) {
                            ripe++;
                        } else {
                            sprouting++;
                        }
                    } else if (above.isAir()) {
                        unsown++;
                    }
                    // Grass or a flower on the soil is left alone.
                } else if (soil.is(BlockTags.DIRT) && (above.isAir()
                        || (above.canBeReplaced() && above.getFluidState().isEmpty()))) {
                    untilled++;
                }
            }
        }
        return new Look(empty, growing, trees, leafy, untilled, unsown, sprouting, ripe);
    }

    /** Creates or retires the tending job of a room. */
    private static void ensureJob(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room,
                                   Look look, long now) {
        // Each count is a task only if it can be done now. Leafy spots always count, but empty
        // spots count only while a plantable sapling is stored or lies loose nearby. Untilled
        // cells count only with a hoe at hand, and unsown cells only with seeds stored. For
        // example, 3 leafy and 4 empty spots with no saplings make 3 tasks.
        int tasks = room.type() == ColonyRoomType.TREE_FARM
                ? look.leafy() + (look.empty() > 0
                        && (stored(core, plantable()) > 0 || !looseSaplings(level, room).isEmpty())
                        ? look.empty() : 0)
                : (look.untilled() > 0 && hoeAvailable(core, level) ? look.untilled() : 0)
                + (core.countStored(Items.WHEAT_SEEDS) > 0 ? look.unsown() : 0);
        // A room has at most one live tending job, matched by its centre, so the tree farm and the
        // farm each keep their own.
        ColonyJob existing = core.colonyJobs().stream()
                .filter(job -> isJob(job) && !job.state().isTerminal()
                        && room.center().equals(job.destination()))
                .findFirst().orElse(null);
        if (tasks <= 0) {
            // A claimed job is never cancelled here, even when nothing is left to do, so a worker
            // is not cut off mid-task.
            if (existing != null && existing.claim() == null) {
                // Nothing to do: retire it. A claimed job is left alone.
                core.cancelTendJob(existing, "Nothing to tend there for now");
            }
            return;
        }
        // An open job is kept as it is; its task count is set only when it is created and is not
        // updated later.
        if (existing != null) {
            return;
        }
        // At least one task, sized by what is left to do.
        core.addTendJob(ColonyJob.builder(UUID.randomUUID(),
                                new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                                ColonyJobType.BUILD, Math.max(1, tasks))
                .targetId(JOB)
                .destination(room.center())
                .itemId(BuiltInRegistries.ITEM.getKey(
                        room.type() == ColonyRoomType.TREE_FARM ? Items.OAK_SAPLING : Items.WHEAT_SEEDS))
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(room.type() == ColonyRoomType.TREE_FARM ? "Tend the tree farm" : "Tend the farm")
                .createdAtTick(now)
                .maxRetries(16)
                .build());
    }

    // ===== shared world predicates ===================================================

    /** Leaves or a torch on a spot, which must be cleared before planting there. */
    public static boolean clearedForPlanting(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH);
    }

    /** A spot covered by a standing temporary way, with no way above it. */
    public static boolean wayOnSpot(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        ColonyTemporaryWays ways = core.temporaryWays();
        // A way with another way above it is not counted, nor is one under a standing tree.
        return ways.contains(spot) && ways.standing(level, spot) && !ways.contains(spot.above())
                // Not while a tree stands over the spot.
                && !treeStandsOver(level, spot);
    }

    /** Whether a log stands within {@link #TREE_TOP} blocks above the spot. */
    public static boolean treeStandsOver(ServerLevel level, BlockPos spot) {
        // The check runs from 1 to TREE_TOP inclusive and never looks at the spot itself.
        for (int up = 1; up <= TREE_TOP; up++) {
            if (level.getBlockState(spot.above(up)).is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks every living colony unit other than turrets in the space a tree from this sapling would
     * take to step off it.
     *
     * @return whether anyone was asked
     */
    public static boolean unitInTheTreesWay(ServerLevel level, BlockPos sapling) {
        // The box covers the 5 by 5 columns centred on the sapling and 8 blocks up from it.
        AABB space = new AABB(sapling.getX() - 2, sapling.getY(), sapling.getZ() - 2,
                sapling.getX() + 3, sapling.getY() + 8, sapling.getZ() + 3);
        List<Mob> units = level.getEntitiesOfClass(Mob.class, space,
                candidate -> candidate.isAlive()
                        && candidate instanceof CoreLinked linked
                        && (linked.obriRo$getCorePos() != null || linked.obriRo$getCoreId() != null)
                        && !(candidate instanceof CoreTurretEntity));
        for (Mob unit : units) {
            CoreTraffic.askToStepOff(unit, sapling);
        }
        return !units.isEmpty();
    }

    /** The plot room a tending job is for, or null. */
    public static ColonyRoomProject roomOf(CoreBlockEntity core, ColonyJob job) {
        if (job == null || job.destination() == null) {
            return null;
        }
        for (ColonyRoomProject room : core.rooms()) {
            // Only plot rooms are matched, and only by their centre.
            if (room.type().plot() && room.center().equals(job.destination())) {
                return room;
            }
        }
        return null;
    }

    /** Plantable saplings lying loose in and around the room. */
    public static List<ItemEntity> looseSaplings(ServerLevel level, ColonyRoomProject room) {
        RoomBounds bounds = room.bounds();
        // The room's bounds widened by 2 blocks on each side and raised by 8, so saplings dropped
        // just outside are still found.
        AABB box = new AABB(bounds.minX() - 2, bounds.minY(), bounds.minZ() - 2,
                bounds.maxX() + 3, bounds.maxY() + 8, bounds.maxZ() + 3);
        return level.getEntitiesOfClass(ItemEntity.class, box,
                item -> item.isAlive() && plantable(item.getItem()));
    }

    public static int stored(CoreBlockEntity core, List<Item> items) {
        int total = 0;
        for (Item item : items) {
            // Each listed item is counted separately, so an item listed twice is counted twice.
            total += core.countStored(item);
        }
        return total;
    }

    public static boolean hoeAvailable(CoreBlockEntity core, ServerLevel level) {
        // AIR means no hoe is stored.
        if (core.bestStoredTool(ItemTags.HOES) != Items.AIR) {
            return true;
        }
        // The worker must be alive, owned by this Core and within 64 blocks of it.
        return !level.getEntitiesOfClass(CoreWorkerEntity.class,
                new AABB(core.getBlockPos()).inflate(64.0),
                worker -> worker.isAlive() && core.ownsUnit(worker) && carriesHoe(worker)).isEmpty();
    }

    public static boolean carriesHoe(CoreWorkerEntity worker) {
        // Every slot is checked. Any item tagged as a hoe counts, whatever its material.
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            if (worker.inventory().getItem(slot).is(ItemTags.HOES)) {
                return true;
            }
        }
        return false;
    }

    /** Whatever sapling the Core is holding most of, defaulting to oak. */
    private static Item saplingKind(CoreBlockEntity core) {
        Item best = null;
        int most = 0;
        // Only vanilla saplings are weighed, never the Core's own. On a tie the earlier one in
        // SAPLINGS wins.
        for (Item sapling : SAPLINGS) {
            int count = core.countStored(sapling);
            if (count > most) {
                most = count;
                best = sapling;
            }
        }
        if (best != null) {
            return best;
        }
        // With no saplings held, pick the sapling of the wood held most.
        Item[][] woods = {
                {Items.OAK_LOG, Items.OAK_SAPLING},
                {Items.BIRCH_LOG, Items.BIRCH_SAPLING},
                {Items.SPRUCE_LOG, Items.SPRUCE_SAPLING},
                {Items.JUNGLE_LOG, Items.JUNGLE_SAPLING},
                {Items.ACACIA_LOG, Items.ACACIA_SAPLING},
                {Items.CHERRY_LOG, Items.CHERRY_SAPLING}};
        // Here most is still 0, so any held log wins. For example, 5 birch logs and 3 spruce logs
        // give a birch sapling.
        for (Item[] wood : woods) {
            int count = core.countStored(wood[0]);
            if (count > most) {
                most = count;
                best = wood[1];
            }
        }
        return best == null ? Items.OAK_SAPLING : best;
    }

    /**
     * The nearest log of the desired kind on the tree farm, or the nearest ripe wheat on the farm;
     * null if there is none or the room does not stand.
     */
    public static BlockPos source(CoreBlockEntity core, Item desired, BlockPos from) {
        if (!(core.getLevel() instanceof ServerLevel level) || desired == null) {
            return null;
        }
        BlockPos best = null;
        if (new ItemStack(desired).is(ItemTags.LOGS)) {
            ColonyRoomProject farm = core.room(ColonyRoomType.TREE_FARM);
            if (farm == null || !CoreBlockEntity.roomStands(farm)) {
                return null;
            }
            // Only the log on the spot itself is looked at, not the trunk above it. Chunks not
            // loaded are skipped.
            for (var spot : ColonyStructurePlanner.treeFarmSpots(farm.center())) {
                if (!level.hasChunkAt(spot)) {
                    continue;
                }
                BlockState state = level.getBlockState(spot);
                // On equal distance the spot found first is kept.
                if (state.is(BlockTags.LOGS) && state.getBlock().asItem() == desired
                        && (best == null || spot.distSqr(from) < best.distSqr(from))) {
                    best = spot;
                }
            }
        } else if (desired == Items.WHEAT) {
            ColonyRoomProject farm = core.room(ColonyRoomType.FARM);
            if (farm == null || !CoreBlockEntity.roomStands(farm)) {
                return null;
            }
            for (var cell : ColonyStructurePlanner.farmCells(farm.center())) {
                BlockPos crop = cell.above();
                if (!level.hasChunkAt(crop)) {
                    continue;
                }
                BlockState state = level.getBlockState(crop);
                // Only fully grown wheat is offered.
                if (state.is(Blocks.WHEAT) && state.getBlock() instanceof CropBlock wheat
                        && wheat.isMaxAge(state)
                        && (best == null || crop.distSqr(from) < best.distSqr(from))) {
                    best = crop;
                }
            }
        }
        return best;
    }

    /** The block a plantable item becomes; wheat seeds become wheat. */
    public static BlockState plantFor(Item item) {
        // For an item with no block this gives air's default state.
        Block block = Block.byItem(item);
        // Wheat is planted at its default state, the youngest age.
        if (item == Items.WHEAT_SEEDS) {
            return Blocks.WHEAT.defaultBlockState();
        }
        return block.defaultBlockState();
    }
}
