package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * A colony's quarry: pits dug one chunk at a time down to a floor, each with a
 * stair that winds along one wall and then back and forth inward.
 */
public final class ColonyQuarry {
    /** The floor a pit is dug down to unless a test sets another. */
    public static final int FLOOR_Y = 0;
    /** The chunk: a pit's horizontal extent, and the stair's run in blocks. */
    public static final int SIDE = 16;
    /** Least depth above its floor a pit is opened with. */
    private static final int EXIT_STEP = 2;
    /** How many rings of chunks are searched outward for a pit. */
    private static final int MAX_RINGS = 4;

    /**
     * One chunk being dug: the wall its stair leaves from, the direction the
     * stair runs, its top and floor, and the layer being dug now.
     */
    public record Pit(ChunkPos chunk, Direction wall, Direction along, int top, int floor, int layer) {
        /**
         * wall and along must both be horizontal and on different axes, and top must exceed floor.
         * load relies on these throws to skip bad entries.
         */
        public Pit {
            if (!wall.getAxis().isHorizontal() || !along.getAxis().isHorizontal() || wall.getAxis() == along.getAxis()) {
                throw new IllegalArgumentException("A pit's wall " + wall + " and stair " + along + " lie across each other, level");
            }
            if (top <= floor) {
                throw new IllegalArgumentException("top " + top + " over floor " + floor);
            }
        }

        /** The dig has reached its floor. */
        public boolean finished() {
            // The layer counts down from top, and the pit is done once it reaches the floor.
            return layer <= floor;
        }

        public Pit withLayer(int next) {
            return new Pit(this.chunk, this.wall, this.along, this.top, this.floor, next);
        }
    }

    /** The pits in order, newest last. */
    private final List<Pit> pits = new ArrayList<>();
    /** Their chunks, for quick lookups. */
    private final LongOpenHashSet chunks = new LongOpenHashSet();
    /** The reason the last search found no chunk, so it is logged only when it changes. */
    @Nullable
    private String lastNoChunk;
    /** The floor tests force for the next pit. */
    @Nullable
    private Integer floorForTests;

    public List<Pit> pits() {
        return List.copyOf(this.pits);
    }

    public int size() {
        return this.pits.size();
    }

    /** The newest pit, but only while it is not finished. */
    @Nullable
    public Pit open() {
        // Only the newest pit can be returned; older pits never are, even if unfinished.
        return this.pits.isEmpty() ? null : !this.pits.get(this.pits.size() - 1).finished() ? this.pits.get(this.pits.size() - 1) : null;
    }

    public int openIndex() {
        return this.open() == null ? -1 : this.pits.size() - 1;
    }

    public void add(Pit pit) {
        this.pits.add(pit);
        this.chunks.add(pit.chunk().toLong());
    }

    /**
     * The chunk set is not updated here, so the replacement must keep the same chunk for inPit and
     * pitAt to stay consistent.
     */
    public void set(int index, Pit pit) {
        this.pits.set(index, pit);
    }

    public void clear() {
        this.pits.clear();
        this.chunks.clear();
    }

    /** Forces the floor of the next pit; null restores the default. */
    public void floorForTests(@Nullable Integer y) {
        this.floorForTests = y;
    }

    /** The line a new pit would be dug down to. */
    public int nextFloor() {
        return this.floorForTests == null ? FLOOR_Y : this.floorForTests;
    }

    /** Whether this position lies in a pit's chunk. */
    public boolean inPit(BlockPos pos) {
        // >> 4 rounds toward negative infinity, so x = -1 falls in chunk -1, matching ChunkPos.
        return !this.chunks.isEmpty() && this.chunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /**
     * Whether this position lies within one block of a pit's chunk horizontally
     * and no lower than one block under its floor.
     */
    public boolean nearPit(BlockPos pos) {
        for (Pit pit : this.pits) {
            if (pos.getX() >= pit.chunk().getMinBlockX() - 1 && pos.getX() <= pit.chunk().getMaxBlockX() + 1
                    && pos.getZ() >= pit.chunk().getMinBlockZ() - 1 && pos.getZ() <= pit.chunk().getMaxBlockZ() + 1
                    && pos.getY() >= pit.floor() - 1) {
                return true;
            }
        }
        return false;
    }

    /** The pit whose chunk this column lies in, if any. */
    @Nullable
    public Pit pitAt(int x, int z) {
        if (this.chunks.isEmpty() || !this.chunks.contains(ChunkPos.asLong(x >> 4, z >> 4))) {
            return null;
        }
        // The set only rules chunks out quickly; the list yields the pit, the oldest first if two
        // share a chunk.
        for (Pit pit : this.pits) {
            if (pit.chunk().x == (x >> 4) && pit.chunk().z == (z >> 4)) {
                return pit;
            }
        }
        return null;
    }

    /** Steps of the stair, from {@code top} down to {@code floor} inclusive. */
    public static int steps(Pit pit) {
        // Both ends count: top 20 and floor 0 give 21 steps, which stairColumns turns into (21 +
        // 15) / 16 = 2 rows.
        return pit.top() - pit.floor() + 1;
    }

    /** Rows the stair needs, one per {@link #SIDE} steps. */
    public static int stairColumns(Pit pit) {
        return (steps(pit) + SIDE - 1) / SIDE;
    }

    /** The chunk corner where the stair starts: against the wall, at the end the stair runs away from. */
    public static BlockPos corner(Pit pit) {
        Direction in = pit.wall().getOpposite();
        Direction along = pit.along();
        int minX = pit.chunk().getMinBlockX();
        int maxX = pit.chunk().getMaxBlockX();
        int minZ = pit.chunk().getMinBlockZ();
        int maxZ = pit.chunk().getMaxBlockZ();
        // When the wall lies on the X axis, x is the wall's own edge; otherwise x is the edge the
        // stair runs away from. The same rule picks z. Y is always FLOOR_Y, so callers use only x
        // and z or set y themselves.
        int x = in.getStepX() != 0 ? (in.getStepX() > 0 ? minX : maxX) : (along.getStepX() > 0 ? minX : maxX);
        int z = in.getStepZ() != 0 ? (in.getStepZ() > 0 ? minZ : maxZ) : (along.getStepZ() > 0 ? minZ : maxZ);
        return new BlockPos(x, FLOOR_Y, z);
    }

    /** A cell the dig works in: {@code in} steps toward the pit's middle, {@code along} toward the stair's far side. */
    public static BlockPos cell(Pit pit, int in, int along, int y) {
        BlockPos corner = corner(pit);
        Direction inward = pit.wall().getOpposite();
        return new BlockPos(corner.getX() + inward.getStepX() * in + pit.along().getStepX() * along, y,
                corner.getZ() + inward.getStepZ() * in + pit.along().getStepZ() * along);
    }

    private static int[] local(Pit pit, int x, int z) {
        BlockPos corner = corner(pit);
        Direction inward = pit.wall().getOpposite();
        int dx = x - corner.getX();
        int dz = z - corner.getZ();
        // Projects the offset from the corner onto the inward and along axes. These are
        // perpendicular unit steps, so this undoes cell.
        return new int[]{dx * inward.getStepX() + dz * inward.getStepZ(), dx * pit.along().getStepX() + dz * pit.along().getStepZ()};
    }

    /** Which step of the stair this column holds, or -1 if none. */
    public static int stepAt(Pit pit, int x, int z) {
        if ((x >> 4) != pit.chunk().x || (z >> 4) != pit.chunk().z) {
            return -1;
        }
        int[] local = local(pit, x, z);
        int in = local[0];
        int along = local[1];
        // Rows alternate direction so the stair winds back and forth.
        int step = in * SIDE + (in % 2 == 0 ? along : SIDE - 1 - along);
        return step < steps(pit) ? step : -1;
    }

    /** The height of the column's tread, or {@link Integer#MIN_VALUE} off the stair. */
    public static int tread(Pit pit, int x, int z) {
        int step = stepAt(pit, x, z);
        // Step 0 is at the top, and each later step is one lower. Off the stair, keep falls back
        // to the floor.
        return step < 0 ? Integer.MIN_VALUE : pit.top() - step;
    }

    /** The lowest height kept at this column: its tread, but never below the floor. */
    public static int keep(Pit pit, int x, int z) {
        return Math.max(pit.floor(), tread(pit, x, z));
    }

    /** The position of a step's tread. */
    public static BlockPos tread(Pit pit, int step) {
        int in = step / SIDE;
        // This is the inverse of stepAt. Step 17 gives row 1, and since that row runs back, along
        // is 15 - 1 = 14, at height top - 17.
        int from = in % 2 == 0 ? step % SIDE : SIDE - 1 - step % SIDE;
        return cell(pit, in, from, pit.top() - step);
    }

    /** The position just outside the wall, one block above the stair's first step. */
    public static BlockPos exit(Pit pit) {
        // cell(0, 0) is the first step's column. At height top + EXIT_STEP - 1 it is one above
        // that tread, and relative(wall) moves it just past the chunk edge.
        return cell(pit, 0, 0, pit.top() + EXIT_STEP - 1).relative(pit.wall());
    }

    /** The pit's chunk grown by one block, from its floor up to the build limit. */
    public static RoomBounds bounds(Pit pit, ServerLevel level) {
        // The top bound is the last buildable height, inclusive.
        return new RoomBounds(pit.chunk().getMinBlockX() - 1, pit.floor(), pit.chunk().getMinBlockZ() - 1,
                pit.chunk().getMaxBlockX() + 1, level.getMaxBuildHeight() - 1, pit.chunk().getMaxBlockZ() + 1);
    }

    /** A line describing the quarry's state for players. */
    public String status() {
        Pit open = this.open();
        if (this.pits.isEmpty()) {
            return "Quarry: not opened (the first time the colony wants stone once its storage room stands)";
        }
        Pit last = this.pits.get(this.pits.size() - 1);
        String where = "chunk [" + last.chunk().x + ", " + last.chunk().z + "]" + (this.pits.size() > 1 ? " (" + this.pits.size() + " chunks)" : "");
        if (open == null) {
            return "Quarry: " + where + " down to its floor at y " + last.floor() + "; the next chunk opens when the colony wants stone";
        }
        return "Quarry: " + where + " digging layer y " + open.layer() + ", floor y " + open.floor() + ", stair along its " + open.wall().getSerializedName()
                + " side";
    }

    /**
     * The next chunk to dig: for the first pit, claimed chunks in rings out from
     * the dome; later, claimed chunks next to the existing pits. Null when none
     * will take a pit now.
     */
    @Nullable
    public static Pit planNext(CoreBlockEntity core, ServerLevel level) {
        ColonyQuarry quarry = core.quarry();
        BlockPos centre = core.getBlockPos();
        int shell = 9;
        RoomBounds dome = new RoomBounds(centre.getX() - shell, level.getMinBuildHeight(), centre.getZ() - shell,
                centre.getX() + shell, level.getMaxBuildHeight() - 1, centre.getZ() + shell);
        LongOpenHashSet domeChunks = new LongOpenHashSet();
        for (int cx = dome.minX() >> 4; cx <= dome.maxX() >> 4; cx++) {
            for (int cz = dome.minZ() >> 4; cz <= dome.maxZ() >> 4; cz++) {
                domeChunks.add(ChunkPos.asLong(cx, cz));
            }
        }
        // The dome and every pit chunk start out seen, so neither is ever a candidate, and
        // seen.add lets each chunk be evaluated at most once per search.
        LongOpenHashSet seen = new LongOpenHashSet(domeChunks);
        seen.addAll(quarry.chunks);
        ArrayList<Long> from = new ArrayList<>();
        if (quarry.pits.isEmpty()) {
            from.addAll(domeChunks);
        } else {
            for (Pit pit : quarry.pits) {
                from.add(pit.chunk().toLong());
            }
        }
        ArrayList<String> reasons = new ArrayList<>();
        // The first pit's search spreads ring by ring out from the dome, through claimed chunks
        // only. Unclaimed chunks never become sources for the next ring.
        for (int ring = 0; ring < MAX_RINGS && !from.isEmpty(); ring++) {
            ArrayList<ChunkPos> candidates = new ArrayList<>();
            for (long f : from) {
                ChunkPos chunk = new ChunkPos(f);
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    ChunkPos next = new ChunkPos(chunk.x + side.getStepX(), chunk.z + side.getStepZ());
                    if (core.claims().claimed(next) && seen.add(next.toLong())) {
                        candidates.add(next);
                    }
                }
            }
            // Chunks whose middle is nearest the core come first. Equal distances fall back to the
            // packed chunk coordinate, so the order does not depend on set iteration.
            candidates.sort(Comparator.comparingDouble((ChunkPos c) -> centre.distToCenterSqr(c.getMiddleBlockX() + 0.5, centre.getY(), c.getMiddleBlockZ() + 0.5))
                    .thenComparingLong(ChunkPos::toLong));
            for (ChunkPos chunk : candidates) {
                Evaluation result = evaluate(core, level, chunk, dome, quarry.nextFloor());
                if (result.pit() != null) {
                    ObriRoMod.LOGGER.info("Quarry planned for the Core at {}: chunk [{}, {}], stair along its {} side from {} down to the floor at y {}{}", centre.toShortString(),
                            chunk.x, chunk.z, result.pit().wall().getSerializedName(), tread(result.pit(), 0).toShortString(), result.pit().floor(),
                            reasons.isEmpty() ? "" : "; ruled out " + String.join("; ", reasons));
                    return result.pit();
                }
                reasons.add("[" + chunk.x + ", " + chunk.z + "] " + result.why());
            }
            // Once a pit exists, only chunks directly beside existing pits are tried.
            if (!quarry.pits.isEmpty()) {
                break;
            }
            from.clear();
            for (ChunkPos chunk : candidates) {
                from.add(chunk.toLong());
            }
        }
        String why = reasons.isEmpty() ? "none of its land there" : String.join("; ", reasons);
        // A reason is logged once and not again until it changes.
        if (!why.equals(quarry.lastNoChunk)) {
            ObriRoMod.LOGGER.info("Quarry: no chunk for one next to {} of the Core at {} ({})", quarry.pits.isEmpty() ? "the dome" : "the quarry",
                    centre.toShortString(), why);
        }
        quarry.lastNoChunk = why;
        return null;
    }

    /** The verdict on one chunk: a pit the quarry can dig or the reason it cannot open one. */
    private record Evaluation(@Nullable Pit pit, String why) {
        @Override
        @Nullable
        public Pit pit() {
            return this.pit;
        }
    }

    private static Evaluation no(String why) {
        return new Evaluation(null, why);
    }

    private static Evaluation evaluate(CoreBlockEntity core, ServerLevel level, ChunkPos chunk, RoomBounds dome, int floor) {
        // The area is the chunk grown by one block, the same margin that bounds and nearPit use.
        RoomBounds area = new RoomBounds(chunk.getMinBlockX() - 1, level.getMinBuildHeight(), chunk.getMinBlockZ() - 1,
                chunk.getMaxBlockX() + 1, level.getMaxBuildHeight() - 1, chunk.getMaxBlockZ() + 1);
        if (area.intersectsHorizontally(dome)) {
            return no("the dome");
        }
        for (RoomBounds reserved : core.spoilAndMineBounds()) {
            if (area.intersectsHorizontally(reserved)) {
                return no("a spoil pyramid's or the mine's ground");
            }
        }
        for (ColonyRoomProject room : core.rooms()) {
            if (area.intersectsHorizontally(room.bounds())) {
                return no("the " + room.type().label().toLowerCase());
            }
            for (RoomPlacement placement : ColonyStructurePlanner.roomBlueprint(room).placements()) {
                if (placement.role() == RoomPlacement.Role.ROAD && inside(area, placement.pos())) {
                    return no("the " + room.type().label().toLowerCase() + "'s road");
                }
            }
        }
        for (BlockPos segment : core.roadNetwork().ownedSegments()) {
            if (inside(area, segment)) {
                return no("a road");
            }
        }
        int highest = Integer.MIN_VALUE;
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                if (!level.hasChunkAt(new BlockPos(x, core.getBlockPos().getY(), z))) {
                    return no("not loaded");
                }
                // The heightmap gives the first height above the top non-leaf block, so minus one
                // is that block. A log there means a tree stands in the column.
                BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
                if (level.getBlockState(top).is(BlockTags.LOGS)) {
                    return no("a tree at " + top.toShortString());
                }
                BlockPos ground = new BlockPos(x, ColonyMinePlanner.groundFeet(level, x, z) - 1, z);
                BlockState state = level.getBlockState(ground);
                if (!level.getFluidState(ground).isEmpty() || !level.getFluidState(ground.above()).isEmpty()) {
                    return no("water or lava at " + ground.toShortString());
                }
                // A destroy speed below zero marks an unbreakable block.
                if (!ColonyStructurePlanner.isNaturalSurface(state) || level.getBlockEntity(ground) != null || state.getDestroySpeed(level, ground) < 0.0F) {
                    return no("a block that is not natural ground at " + ground.toShortString());
                }
                BlockState over = level.getBlockState(ground.above());
                // Air, replaceable blocks, bushes, snow, flowers and fluids over the ground count
                // as natural cover; anything else is taken as a build.
                if (!over.isAir() && !over.canBeReplaced() && !(over.getBlock() instanceof BushBlock) && !over.is(Blocks.SNOW) && !over.is(BlockTags.FLOWERS) && over.getFluidState().isEmpty()) {
                    return no("a player's build at " + ground.above().toShortString());
                }
                highest = Math.max(highest, ground.getY());
            }
        }
        // highest is the top ground block over all 256 columns. It must stand at least EXIT_STEP
        // above the floor.
        if (highest - floor < EXIT_STEP) {
            return no("too shallow over its floor at y " + floor);
        }
        BlockPos centre = core.getBlockPos();
        java.util.ArrayList<Direction> sides = new java.util.ArrayList<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // Walls that face a chunk already in the quarry are left out, so no stair or exit
            // opens onto a neighbouring pit.
            if (!core.quarry().chunks.contains(ChunkPos.asLong(chunk.x + side.getStepX(), chunk.z + side.getStepZ()))) {
                sides.add(side);
            }
        }
        // The nearest wall comes first. Each side is scored by the core's distance to that wall's
        // midpoint, half a chunk out from the chunk's middle.
        sides.sort(Comparator.comparingDouble((Direction side) -> centre.distToCenterSqr(chunk.getMiddleBlockX() + 0.5 + side.getStepX() * (SIDE / 2.0), centre.getY(), chunk.getMiddleBlockZ() + 0.5 + side.getStepZ() * (SIDE / 2.0))));
        String why = "no side with a dry exit at the stair's height";
        for (Direction wall : sides) {
            Direction along = wall.getClockWise();
            Pit trial = new Pit(chunk, wall, along, highest, floor, highest);
            Pit other = new Pit(chunk, wall, along.getOpposite(), highest, floor, highest);
            BlockPos a = corner(trial);
            BlockPos b = corner(other);
            // Of the two corners on this wall, the stair starts at the one nearer the core. On a
            // tie, the clockwise direction stays.
            if (centre.distSqr(b.atY(centre.getY())) < centre.distSqr(a.atY(centre.getY()))) {
                along = along.getOpposite();
            }
            BlockPos stepCell = corner(new Pit(chunk, wall, along, highest, floor, highest));
            BlockPos out = stepCell.relative(wall);
            if (!level.hasChunkAt(out) || !core.claims().claimed(out)) {
                why = "its exit is outside the colony's land";
                continue;
            }
            int feet = ColonyMinePlanner.groundFeet(level, out.getX(), out.getZ());
            BlockPos exitGround = new BlockPos(out.getX(), feet - 1, out.getZ());
            BlockState below = level.getBlockState(exitGround);
            // The exit's ground must be dry with a sturdy top face, and the two blocks over it
            // must pass ColonyMinePlanner.open.
            if (!level.getFluidState(exitGround).isEmpty() || !below.isFaceSturdy(level, exitGround, Direction.UP)
                    || !ColonyMinePlanner.open(level, exitGround.above(), level.getBlockState(exitGround.above()))
                    || !ColonyMinePlanner.open(level, exitGround.above(2), level.getBlockState(exitGround.above(2)))) {
                continue;
            }
            int stepGround = ColonyMinePlanner.groundFeet(level, stepCell.getX(), stepCell.getZ()) - 1;
            int top = exitGround.getY();
            // The stair needs (top - floor + SIDE) / SIDE rows, the same count stairColumns gives,
            // and a chunk has only SIDE rows, so at most 256 steps fit. A rise of 255 needs 271 /
            // 16 = 16 rows and passes; a rise of 256 needs 17 and is rejected. The first tread
            // must also lie within two blocks of the ground in its column.
            if (Math.abs(top - stepGround) > 2 || top - floor < EXIT_STEP || (top - floor + SIDE) / SIDE > SIDE) {
                continue;
            }
            // The first layer starts at the chunk's highest ground even when that is above the
            // stair's top, so digging begins at the tallest column.
            return new Evaluation(new Pit(chunk, wall, along, top, floor, Math.max(highest, top)), "");
        }
        return no(why);
    }

    private static boolean inside(RoomBounds area, BlockPos pos) {
        return pos.getX() >= area.minX() && pos.getX() <= area.maxX() && pos.getZ() >= area.minZ() && pos.getZ() <= area.maxZ();
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        ListTag list = new ListTag();
        for (Pit pit : this.pits) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("chunk", pit.chunk().toLong());
            tag.putString("wall", pit.wall().getSerializedName());
            tag.putString("along", pit.along().getSerializedName());
            tag.putInt("top", pit.top());
            tag.putInt("floor", pit.floor());
            tag.putInt("layer", pit.layer());
            list.add(tag);
        }
        data.put("pits", list);
        return data;
    }

    public void load(CompoundTag data) {
        // Clearing first keeps the chunk set limited to the pits loaded here.
        this.clear();
        for (var value : data.getList("pits", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            Direction wall = Direction.byName(tag.getString("wall"));
            Direction along = Direction.byName(tag.getString("along"));
            // Unknown direction names give null, and entries without a long chunk are skipped.
            // Missing ints read as 0 and are left to the constructor's checks.
            if (wall == null || along == null || !tag.contains("chunk", Tag.TAG_LONG)) {
                continue;
            }
            try {
                this.add(new Pit(new ChunkPos(tag.getLong("chunk")), wall, along, tag.getInt("top"), tag.getInt("floor"),
                        tag.getInt("layer")));
            } catch (IllegalArgumentException ignored) {
                // A pit with invalid saved data is skipped.
            }
        }
    }
}
