package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/** Room layouts, their relocation, and the rules for the ground rooms grow on. */
public final class ColonyStructurePlanner {
    private ColonyStructurePlanner() {}

    /** The outcome of re-planning a room. */
    public record RelocationResult(boolean relocated, Optional<RoomBlueprint> replacement,
                                   List<RoomPlacement> reclaimablePlacements, RoomBlueprint oldBlueprint) {
    }

    /** One cell of the shell, offset from its origin; gate cells differ. */
    public record ShellPlacement(BlockPos offset, boolean gate) {
        /** The shell block for this cell, placed from the origin: a gate is mesh the units pass, the rest shell. */
        public BlockState state(BlockPos origin) {
            return gate ? ModBlocks.CORE_MESH.defaultBlockState() : ModBlocks.CORE_SHELL.defaultBlockState();
        }
    }

    /**
     * The blueprint of a room type at a centre, for a blueprint version, turned toward the core, with a road
     * cell of dirt path in the ground under each of its road connections, outside its bounds.
     */
    public static RoomBlueprint baseBlueprint(ColonyRoomType type, BlockPos center, RoomMaterialPalette palette,
                                              int version, BlockPos core) {
        RoomBlueprint shape = GrownRoomShapes.blueprint(type, center, core, palette, version);
        List<RoomPlacement> placements = new ArrayList<>(shape.placements());
        Set<BlockPos> roads = new HashSet<>();
        // In the sides' fixed order, so the placements keep their indexes from one load to the next.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos road = shape.roadConnections().get(side).below();
            if (roads.add(road)) {
                placements.add(new RoomPlacement(road, Blocks.DIRT_PATH.defaultBlockState(), RoomPlacement.Role.ROAD,
                        GrownRoomShapes.policy(RoomPlacement.Role.ROAD)));
            }
        }
        return new RoomBlueprint(type, shape.center(), shape.bounds(), shape.entrances(), shape.roadConnections(),
                shape.storagePositions(), palette, placements, shape.grown());
    }

    /** The room's current blueprint, kept in the room's cache. */
    public static RoomBlueprint roomBlueprint(ColonyRoomProject room) {
        RoomBlueprint blueprint = room.cachedBlueprint();
        if (blueprint == null) {
            blueprint = baseBlueprint(room.type(), room.center(), room.palette(), room.blueprintVersion(),
                    room.corePos());
            room.cacheBlueprint(blueprint);
        }
        return blueprint;
    }

    /** Indexes into roomBlueprint(room).placements() of the placements on this cell, bed heads included. */
    public static int[] roomPlacementsAt(ColonyRoomProject room, BlockPos pos) {
        roomBlueprint(room);
        return room.cachedPlacementsAt(pos);
    }

    /** The head half of a bed whose foot is placed here, or null when the state is no bed foot. */
    public static @Nullable BlockPos bedHead(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.FOOT) {
            return null;
        }
        return pos.relative(state.getValue(BedBlock.FACING));
    }

    /**
     * The bed foot positions of a bedroom, from its shape; the bedroom is open on every side, so
     * it is never turned and its beds depend on the centre alone.
     */
    public static List<BlockPos> bedroomBeds(BlockPos center) {
        List<BlockPos> beds = new ArrayList<>();
        for (GrownRoomShapes.Cell cell : GrownRoomShapes.shape(ColonyRoomType.BEDROOM).cells()) {
            if (bedHead(cell.offset(), cell.state()) != null) {
                beds.add(center.offset(cell.offset()));
            }
        }
        return beds;
    }

    /** The sapling spots of a tree farm: the cells over its soil (the farm is never turned). */
    public static Iterable<BlockPos> treeFarmSpots(BlockPos center) {
        return soil(ColonyRoomType.TREE_FARM, center).stream().map(BlockPos::above).toList();
    }

    /** The crop cells of a farm: its soil, where the farmland lies (the farm is never turned). */
    public static Iterable<BlockPos> farmCells(BlockPos center) {
        return soil(ColonyRoomType.FARM, center);
    }

    private static List<BlockPos> soil(ColonyRoomType type, BlockPos center) {
        List<BlockPos> cells = new ArrayList<>();
        for (GrownRoomShapes.Cell cell : GrownRoomShapes.shape(type).cells()) {
            if (cell.role() == RoomPlacement.Role.SOIL) {
                cells.add(center.offset(cell.offset()));
            }
        }
        return cells;
    }

    /** How far from its old centre a blocked room looks for a new one, and in what steps. */
    static final int RELOCATE_REACH = 16;
    static final int RELOCATE_STEP = 2;
    /** How far up or down the new centre may sit from the old one, to follow the ground. */
    static final int RELOCATE_HEIGHT = 3;

    /**
     * Re-plans a blocked room around its blockers, away from the other rooms. The nearest site in
     * rings around the old centre wins where every cell may be grown over and no blocker, no other
     * room and no chunk that is not loaded stands in the way. The room is moved there, and the
     * blocks the colony placed for the old layout may be taken back; without a site the room stays
     * blocked.
     */
    public static RelocationResult replanRoom(ServerLevel level, ColonyRoomProject room, List<BlockPos> blockers,
                                              List<ColonyRoomProject> others) {
        RoomBlueprint old = roomBlueprint(room);
        Set<BlockPos> avoid = new HashSet<>(blockers);
        if (room.lastObstruction() != null) {
            avoid.add(room.lastObstruction());
        }
        BlockPos center = room.center();
        for (int ring = RELOCATE_STEP; ring <= RELOCATE_REACH; ring += RELOCATE_STEP) {
            for (BlockPos column : ring(center, ring)) {
                // The new centre sits on the ground of its column, not far above or below the old one.
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                if (Math.abs(ground - center.getY()) > RELOCATE_HEIGHT) {
                    continue;
                }
                RoomBlueprint site = baseBlueprint(room.type(), column.atY(ground), room.palette(), 5, room.corePos());
                if (fits(level, room, site, avoid, others)) {
                    List<RoomPlacement> reclaimable = new ArrayList<>();
                    for (int index = 0; index < old.placements().size(); index++) {
                        if (room.wasPlacedByColony(index)) {
                            reclaimable.add(old.placements().get(index));
                        }
                    }
                    room.relocateTo(site);
                    return new RelocationResult(true, Optional.of(site), List.copyOf(reclaimable), old);
                }
            }
        }
        room.noteRelocationFailure(room.lastObstruction() != null ? room.lastObstruction() : center);
        return new RelocationResult(false, Optional.empty(), List.of(), old);
    }

    /** The columns on the square ring at this distance around the centre. */
    private static List<BlockPos> ring(BlockPos center, int distance) {
        List<BlockPos> cells = new ArrayList<>();
        for (int dx = -distance; dx <= distance; dx += RELOCATE_STEP) {
            for (int dz = -distance; dz <= distance; dz += RELOCATE_STEP) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == distance) {
                    cells.add(center.offset(dx, 0, dz));
                }
            }
        }
        // The nearest columns of the ring come first.
        cells.sort(Comparator.comparingDouble(cell -> cell.distSqr(center)));
        return cells;
    }

    /** Whether a room could grow at this site. */
    private static boolean fits(ServerLevel level, ColonyRoomProject room, RoomBlueprint site, Set<BlockPos> avoid,
                                List<ColonyRoomProject> others) {
        RoomBounds bounds = site.bounds();
        for (ColonyRoomProject other : others) {
            if (other != room && other.bounds().intersectsHorizontally(bounds)) {
                return false;
            }
        }
        BlockPos core = room.corePos();
        if (bounds.contains(core)) {
            return false;
        }
        for (BlockPos blocker : avoid) {
            if (bounds.contains(blocker)) {
                return false;
            }
        }
        for (RoomPlacement placement : site.placements()) {
            BlockPos pos = placement.pos();
            if (!level.hasChunkAt(pos)) {
                return false;
            }
            if (placement.policy() != RoomPlacement.Policy.REQUIRED) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!placement.isSatisfiedBy(state) && !growsOver(level, pos, state)
                    && !colonyWay(level, room, pos, state)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the block may be cleared out of a room's way: trees, leaves, plants and loose cover. */
    public static boolean clearable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(pos) != null
                || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.FLOWERS) || state.getBlock() instanceof BushBlock
                || state.is(Blocks.VINE) || state.is(Blocks.COBWEB) || state.canBeReplaced();
    }

    /** Whether a room may dig this low ground: natural ground with no fluid beside it to let in. */
    public static boolean diggable(ServerLevel level, BlockPos pos, BlockState state) {
        if (!isNaturalSurface(state) || level.getBlockEntity(pos) != null || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        for (Direction side : Direction.values()) {
            if (side != Direction.DOWN && !level.getFluidState(pos.relative(side)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Natural ground: dirt, stone, sand and the like. */
    public static boolean isNaturalSurface(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY) || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH) || ColonyMinePlanner.desertStone(state);
    }

    /**
     * Whether a room may grow over this block (else the room is moved): open cells, what may be
     * cleared, natural ground and the colony's own ground; never a block entity, lava or a
     * player's build.
     */
    public static boolean growsOver(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return true;
        }
        if (level.getBlockEntity(pos) != null || state.getDestroySpeed(level, pos) < 0.0F
                || state.getFluidState().is(FluidTags.LAVA)) {
            return false;
        }
        return clearable(level, pos, state) || isNaturalSurface(state) || state.canBeReplaced()
                || state.is(ModBlocks.INFESTED_GROUND) || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    /** Whether the block is one of the colony's own ways: a road it laid, or a temporary way. */
    public static boolean colonyWay(ServerLevel level, ColonyRoomProject room, BlockPos pos, BlockState state) {
        CoreBlockEntity core = coreOf(level, room);
        return core != null && !state.isAir()
                && (core.roadNetwork().owns(pos) || core.temporaryWays().contains(pos));
    }

    /**
     * Takes a way back before the room grows over it: the road segment or temporary way is
     * dropped from the colony's books, and its block goes back into the Core's storage.
     */
    public static void takeBackWay(ServerLevel level, ColonyRoomProject room, BlockPos pos, BlockState state) {
        CoreBlockEntity core = coreOf(level, room);
        if (core == null) {
            return;
        }
        boolean road = core.roadNetwork().removeSegment(pos);
        boolean way = core.temporaryWays().contains(pos);
        if (way) {
            core.temporaryWays().forget(core, pos);
        }
        if ((road || way) && state.getBlock().asItem() != Items.AIR) {
            ItemStack left = core.insertStored(new ItemStack(state.getBlock().asItem()));
            if (!left.isEmpty()) {
                Block.popResource(level, pos, left);
            }
        }
        core.setChanged();
    }

    private static @Nullable CoreBlockEntity coreOf(ServerLevel level, ColonyRoomProject room) {
        BlockPos at = room.corePos();
        return level.hasChunkAt(at) && level.getBlockEntity(at) instanceof CoreBlockEntity core ? core : null;
    }
}
