package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The stair mines a colony digs: up to two, each a switchback stair of two lanes with a landing
 * at every level and galleries cut out from the landings. All of the geometry derives from the
 * entrance, the heading, the steps dug and the galleries.
 */
public final class ColonyMine {

    /** At most this many mines per colony. */
    public static final int MAX_MINES = 2;
    /** Treads in one flight; each flight drops one level. */
    public static final int STEPS_PER_FLIGHT = 8;

    /** The two side-by-side lanes of a flight. */
    public static final int LANE_L = 0;
    public static final int LANE_R = 1;
    public static final int DOWN_LANE = 1;
    public static final int UP_LANE = 0;

    /** Row of the first tread of an even flight. */
    public static final int FIRST_TREAD_ROW = 15;
    /** Clear blocks from a tread or landing floor up. */
    public static final int HEADROOM = 3;
    /** Cells dug for each tread, feet up. */
    public static final int TREAD_CLEAR = 4;
    /** A gallery is two high and two wide. */
    public static final int GALLERY_HEADROOM = 2;
    public static final int GALLERY_WIDTH = 2;

    /** The row of the entrance, counted along the heading from the core. */
    private static final int ENTRANCE_ROW = 14;

    /** First column of the odd flights. */
    private static final int FIRST_COLUMN = 2;
    /** The stair is four columns wide. */
    private static final int COLUMNS = 4;

    /** Rows in a landing. */
    private static final int LANDING_DEPTH = 2;

    /** Both lanes, in the order they are checked. */
    private static final int[] LANES = {LANE_L, LANE_R};

    /**
     * One mine.
     *
     * @param galleries the galleries cut from its landings
     * @param blocked   whether the next step could not be opened, so only the dug steps are open
     */
    public record Mine(BlockPos entrance, Direction heading, int stepsDug, List<Gallery> galleries, boolean blocked) {
        public Mine {
            entrance = entrance.immutable();
            if (!heading.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("A mine heads along the ground, not " + heading);
            }
            // load clamps stored values, so this check cannot fail while loading.
            if (stepsDug < 0) throw new IllegalArgumentException("stepsDug " + stepsDug);
            // The list is copied so the record's galleries cannot change after construction.
            galleries = List.copyOf(galleries);
        }

        public Mine withStepsDug(int steps) { return new Mine(entrance, heading, steps, galleries, blocked); }

        public Mine withBlocked(boolean refused) { return new Mine(entrance, heading, stepsDug, galleries, refused); }

        public Mine withGalleries(List<Gallery> galleries) { return new Mine(entrance, heading, stepsDug, galleries, blocked); }
    }

    /** A level gallery running from a landing, two wide and two high. */
    public record Gallery(int level, BlockPos start, Direction heading, int length) {
        public Gallery {
            start = start.immutable();

            if (!heading.getAxis().isHorizontal()) throw new IllegalArgumentException(
                    "A gallery is level, not " + heading);
            if (level < 0 || length < 0) throw new IllegalArgumentException("level " + level + ", length " + length);
        }

        public Gallery withLength(int length) { return new Gallery(level, start, heading, length); }
    }

    private final List<Mine> mines = new ArrayList<>(MAX_MINES);

    /**
     * A copy is returned, so callers cannot change the colony's list.
     */
    public List<Mine> mines() { return List.copyOf(mines); }

    public int size() { return mines.size(); }

    /** @return whether a mine was added (false at the cap) */
    public boolean add(Mine mine) {
        // Only add grows the list, and set only replaces an existing index, so the list never
        // exceeds MAX_MINES.
        if (mines.size() >= MAX_MINES) return false;

        mines.add(mine);
        return true;
    }

    public void set(int index, Mine mine) { mines.set(index, mine); }

    public void clear() { mines.clear(); }

    /** Whether any mine holds this cell, as open space or floor. */
    public boolean owns(BlockPos feet) {
        for (Mine mine : mines) if (owns(mine, feet)) return true;

        return false;
    }

    /** A new mine with nothing dug, its entrance at the given feet height. */
    public static Mine plan(BlockPos core, Direction heading, int feetY) {
        var column = entranceColumn(core, heading);

        // Only X and Z come from the entrance column; the height is the given feet height.
        return new Mine(new BlockPos(column.getX(), feetY, column.getZ()), heading, 0, List.of(), false);
    }

    /** The entrance column: fourteen blocks out along the heading and three to its right. */
    public static BlockPos entranceColumn(BlockPos core, Direction heading) {
        // The entrance is local row 14, column 1, so the core sits at local row 0, column -2. The
        // stair's columns therefore lie two to five blocks right of the core, and its landings 13
        // to 24 blocks ahead.
        return core.relative(heading, ENTRANCE_ROW).relative(heading.getClockWise(), 3);
    }

    /** Steps open to work: those dug plus the next one, unless that one is blocked. */
    public static int openSteps(Mine mine) {
        // With 7 dug and not blocked, 8 steps are open, so openLevels is 1. Landing 1 already
        // counts as open while step 7, which digs it, is being worked.
        return mine.blocked() ? mine.stepsDug() : mine.stepsDug() + 1;
    }

    /** Levels whose landing is open. */
    public static int openLevels(Mine mine) { return openSteps(mine) / STEPS_PER_FLIGHT; }

    /** Levels the dug steps have reached. */
    public static int levelsReached(Mine mine) { return mine.stepsDug() / STEPS_PER_FLIGHT; }

    /** The feet cell of a step's tread in a lane; each step is one block deeper than the last. */
    public static BlockPos tread(Mine mine, int step, int lane) {
        if (step < 0 || (lane != LANE_L && lane != LANE_R)) {
            throw new IllegalArgumentException("step " + step + ", lane " + lane);
        }

        // Step s has its feet at depth s+1. So step 7, the last tread of flight 0, is level with
        // landing 1 at depth 8, and step 8 drops to depth 9 in the odd columns.
        return at(mine, stepRow(step), laneColumn(step, lane), step + 1);
    }

    /** The block under a tread. */
    public static BlockPos floor(Mine mine, int step, int lane) {
        return tread(mine, step, lane).below();
    }

    /** A tread's feet cell and the two above it. */
    public static List<BlockPos> headroom(Mine mine, int step, int lane) {
        var feet = tread(mine, step, lane);

        return List.of(feet, feet.above(), feet.above(HEADROOM - 1));
    }

    /** The cells dug for a tread, top first. */
    public static List<BlockPos> digCells(Mine mine, int step, int lane) {
        var feet = tread(mine, step, lane);

        var cells = new ArrayList<BlockPos>(TREAD_CLEAR);
        // up runs 3, 2, 1, 0, so the top cell comes first.
        for (int up = TREAD_CLEAR - 1; up >= 0; up--) cells.add(feet.above(up));

        return cells;
    }

    /** The lane whose open tread is this cell, or -1. */
    public static int laneOf(Mine mine, BlockPos feet) {
        int[] local = local(mine, feet);
        int step = local[2] - 1;

        // Each depth holds exactly one step, depth minus one, so the cell must also lie on that
        // step's row. At depth 9 only row 22, columns 2 and 3, match.
        if (step < 0 || step >= openSteps(mine) || stepRow(step) != local[0]) return -1;

        for (int lane : LANES) if (laneColumn(step, lane) == local[1]) return lane;

        return -1;
    }

    /** The lane of a tread at this cell or up to three blocks below it, or -1. */
    public static int laneColumn(Mine mine, BlockPos adjacent) {
        // This matches any cell of a tread's dug column: the feet cell or one of the three cells
        // above it.
        for (int drop = 0; drop < TREAD_CLEAR; drop++) {
            int lane = laneOf(mine, adjacent.below(drop));

            if (lane >= 0) return lane;
        }

        return -1;
    }

    /** The landing cell a level's stair starts from; level 0 is at the entrance. */
    public static BlockPos landing(Mine mine, int level) {
        if (level < 0) throw new IllegalArgumentException("level " + level);

        // This is the row beside the flight's first tread. On even levels it is row 14, the
        // landing's second row; on odd levels it is row 23, the landing's first. The column is the
        // R lane of that level's flight.
        int row = level % 2 == 0 ? FIRST_TREAD_ROW - 1 : FIRST_TREAD_ROW + STEPS_PER_FLIGHT;

        return at(mine, row, laneColumn(level * STEPS_PER_FLIGHT, LANE_R), level * STEPS_PER_FLIGHT);
    }

    /** A level's landing feet cells, row by row across all columns. */
    public static List<BlockPos> landingCells(Mine mine, int level) {
        if (level < 0) throw new IllegalArgumentException("level " + level);

        var cells = new ArrayList<BlockPos>(LANDING_DEPTH * COLUMNS);
        int firstRow = landingFirstRow(level);
        for (int row = firstRow; row < firstRow + LANDING_DEPTH; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                cells.add(at(mine, row, column, level * STEPS_PER_FLIGHT));
            }
        }

        return cells;
    }

    /** Every cell a gallery clears: two wide and two high along its length. */
    public static List<BlockPos> galleryCells(Gallery gallery) {
        var cells = new ArrayList<BlockPos>();

        var side = gallery.heading().getClockWise();
        for (int along = 0; along < gallery.length(); along++) {
            var feet = gallery.start().relative(gallery.heading(), along);

            for (int depth = 0; depth < 2; depth++) {
                for (int column = 0; column < 2; column++) {
                    cells.add(feet.relative(side, column).above(depth));
                }
            }
        }

        return cells;
    }

    /**
     * Every cell the mine occupies: each open step's dig cells and floors, each open level's
     * landing three high with its floor, and each gallery with its floor.
     */
    public static Set<BlockPos> cells(Mine mine) {
        var cells = new LinkedHashSet<BlockPos>();

        for (int step = 0; step < openSteps(mine); step++) {
            for (int lane : LANES) {
                cells.addAll(digCells(mine, step, lane));

                cells.add(floor(mine, step, lane));
            }
        }

        // The bound is inclusive because landing openLevels is open as soon as the step that digs
        // it is open.
        for (int level = 0; level <= openLevels(mine); level++) {
            for (BlockPos feet : landingCells(mine, level)) {
                // Landings are three high and treads four; a landing's floor sits one below its
                // feet.
                for (int depth = 0; depth < HEADROOM; depth++) cells.add(feet.above(depth));

                cells.add(feet.below());
            }
        }

        for (var gallery : mine.galleries()) {
            for (BlockPos cell : galleryCells(gallery)) {
                cells.add(cell);
                cells.add(cell.below());
            }
        }

        return cells;
    }

    /** Whether this mine holds the cell, as open space or floor. */
    public static boolean owns(Mine mine, BlockPos feet) {
        return part(mine, feet) != NONE;
    }

    /** Whether the cell is open space in this mine. */
    public static boolean openCell(Mine mine, BlockPos feet) {
        return part(mine, feet) == OPEN;
    }

    /** Whether the cell is floor under this mine's open space. */
    public static boolean floorCell(Mine mine, BlockPos feet) {
        return part(mine, feet) == FLOOR;
    }

    /** {@link #openCell} across every mine this colony runs. */
    public boolean openCell(BlockPos feet) {
        for (Mine mine : mines) if (openCell(mine, feet)) return true;

        return false;
    }

    /** {@link #floorCell} across every mine this colony runs. */
    public boolean floorCell(BlockPos feet) {
        for (Mine mine : mines) if (floorCell(mine, feet)) return true;

        return false;
    }

    private static final int NONE = 0, OPEN = 1, FLOOR = 2;

    /** Which part of the mine a cell is: {@code NONE}, {@code OPEN} space or {@code FLOOR}. */
    private static int part(Mine mine, BlockPos feet) {
        int stair = stairPart(mine, feet);
        // Where stair and gallery overlap, the stair's answer wins.
        if (stair != NONE) return stair;

        for (var gallery : mine.galleries()) if (owns(gallery, feet)) {
            // Within a gallery, the layer just below its start is floor and the two layers from
            // the start up are open.
            return feet.getY() < gallery.start().getY() ? FLOOR : OPEN;
        }

        return NONE;
    }

    /** {@link #part} for the stair and its landings alone. */
    private static int stairPart(Mine mine, BlockPos feet) {
        int[] local = local(mine, feet);

        int row = local[0];
        int column = local[1];

        int depth = local[2];

        // Only the four stair columns, 0 to 3, hold stair or landing cells.
        if (column < 0 || column >= COLUMNS) return NONE;

        // Rows 15 to 22 hold the treads. Landings use rows 13-14 and 23-24, outside this band.
        if (row >= FIRST_TREAD_ROW && row < FIRST_TREAD_ROW + STEPS_PER_FLIGHT) {
            // Columns 0-1 carry the even flights and 2-3 the odd ones, which run back the
            // other way; flights of the same kind repeat every two levels.
            boolean east = column >= 2;

            // Odd flights count their treads from row 22 back toward row 15. Row 22 is therefore
            // offset 0 on an odd flight and offset 7 on an even one.
            int flightOffset = east ? FIRST_TREAD_ROW + STEPS_PER_FLIGHT - 1 - row : row - FIRST_TREAD_ROW;

            int flight = east ? 1 : 0;

            // For a cell in column 0 at row 17 the candidate steps are 2, 18, 34 and so on, 16
            // apart because flights of the same kind repeat every two levels. Step s clears depths
            // s-2 to s+1 and has its floor at s+2, so step 2 holds depths 0 to 4. The loop stops
            // once the cell lies above a step's top cell, because every later candidate is deeper
            // still.
            for (int step = flight * STEPS_PER_FLIGHT + flightOffset;
                 step < openSteps(mine) && step + 1 - TREAD_CLEAR < depth;
                 step += 2 * STEPS_PER_FLIGHT) {
                if (depth <= step + 2) return depth == step + 2 ? FLOOR : OPEN;
            }

            return NONE;
        }

        for (int level = 0; level <= openLevels(mine); level++) {
            int first = landingFirstRow(level);

            int floor = level * STEPS_PER_FLIGHT;

            // A landing is open from two above its feet down to its feet, and its floor is one
            // below. Level 1 is open at depths 6 to 8 and floored at 9.
            if (row >= first && row < first + LANDING_DEPTH
                    && depth > floor - HEADROOM && depth <= floor + 1) {
                return depth == floor + 1 ? FLOOR : OPEN;
            }
        }

        return NONE;
    }

    /** Whether the cell is open space of the stair or one of its landings. */
    public static boolean stairOpen(Mine mine, BlockPos cell) {
        return stairPart(mine, cell) == OPEN;
    }

    /** Whether a cell outside a mine borders that mine's open stair space. */
    public boolean stairWall(BlockPos feet) {
        for (Mine mine : mines) {
            // A cell the mine owns, even as floor, is never counted as its wall.
            if (part(mine, feet) != NONE) continue;

            // All six neighbours are checked, including those above and below.
            for (var direction : Direction.values()) if (stairPart(mine, feet.relative(direction)) == OPEN) return true;
        }

        return false;
    }

    /**
     * Every gallery that may start from a level's landing: out to both sides from each landing
     * row, and on odd levels also straight ahead from each column past the landing.
     */
    public static List<Gallery> galleryOptions(Mine mine, int level) {
        // Level 0 is the entrance landing and offers no galleries.
        if (level < 1) throw new IllegalArgumentException("level " + level);

        var galleries = new ArrayList<Gallery>();

        int first = landingFirstRow(level);

        int floor = level * STEPS_PER_FLIGHT;

        var heading = mine.heading();

        var left = heading.getCounterClockWise();
        var right = heading.getClockWise();

        // Each landing row gets one gallery each way, starting in the column just outside the
        // stair, with length 0.
        for (int row = first; row < first + LANDING_DEPTH; row++) {
            galleries.add(new Gallery(level, at(mine, row, -1, floor), left, 0));
            galleries.add(new Gallery(level, at(mine, row, COLUMNS, floor), right, 0));
        }

        // Odd landings lie past their flight, so galleries can also run on from the row beyond
        // them, row 25.
        if (level % 2 == 1) {
            for (int column = 0; column < COLUMNS; column++) {
                galleries.add(new Gallery(level, at(mine, first + LANDING_DEPTH, column, floor), mine.heading(), 0));
            }
        }

        return galleries;
    }

    /** A gallery's feet cell {@code along} blocks from its start. */
    public static BlockPos galleryCell(Gallery gallery, int along) {
        return gallery.start().relative(gallery.heading(), along);
    }

    /** The cell one block back from {@link #galleryCell}, where the digger of that cell stands. */
    public static BlockPos galleryFooting(Gallery gallery, int along) {
        return gallery.start().relative(gallery.heading(), along - 1);
    }

    /** The gallery's last cell, from which its next cell is dug. */
    public static BlockPos galleryEnd(Gallery gallery) {
        // With length 0 this is the cell just behind the start, the landing cell the gallery
        // leaves from.
        return galleryFooting(gallery, gallery.length());
    }

    /** The cells dug at one gallery position, both across, top first. */
    public static List<BlockPos> galleryWorkCells(Gallery gallery, int along) {
        var feet = galleryCell(gallery, along);

        var cells = new ArrayList<BlockPos>(4);
        for (int row = 0; row < 2; row++) {
            for (int height = 1; height >= 0; height--) {
                cells.add(feet.relative(gallery.heading().getClockWise(), row).above(height));
            }
        }

        return cells;
    }

    /** The two floors under a gallery position. */
    public static List<BlockPos> galleryWorkFloors(Gallery gallery, int along) {
        var feet = galleryCell(gallery, along);

        return List.of(feet.below(), feet.relative(gallery.heading().getClockWise()).below());
    }

    /** How far {@code pos} lies along this gallery's heading from its start. */
    public static int along(Gallery gallery, BlockPos pos) {
        // The result is signed: cells behind the start give negative values.
        return (pos.getX() - gallery.start().getX()) * gallery.heading().getStepX()
                + (pos.getZ() - gallery.start().getZ()) * gallery.heading().getStepZ();
    }

    public static boolean galleryOwns(Gallery gallery, BlockPos pos) {
        return owns(gallery, pos);
    }

    /** Horizontal distance from {@code pos} to the nearest cell of a level's landing. */
    public static double levelDistance(Mine mine, int level, BlockPos pos) {
        double best = Double.MAX_VALUE;

        for (BlockPos cell : landingCells(mine, level)) {
            double dx = cell.getX() - pos.getX();

            double dz = cell.getZ() - pos.getZ();

            // Squared distances are compared so the square root is taken only once, on the
            // minimum.
            best = Math.min(best, dx * dx + dz * dz);
        }

        return Math.sqrt(best);
    }

    /** Distance to the nearer of the landings of levels 0 and 1. */
    public static double levelDistance(Mine mine, BlockPos pos) {
        return Math.min(levelDistance(mine, 0, pos), levelDistance(mine, 1, pos));
    }

    /** Levels 1 to {@code floors} whose Y is within {@code reach} of {@code y}, nearest first. */
    public static List<Integer> levelsNear(Mine mine, int y, int reach, int floors) {
        var levels = new ArrayList<Integer>();
        for (int level = 1; level <= floors; level++) {
            if (Math.abs(levelY(mine, level) - y) <= reach) levels.add(level);
        }

        // List.sort is stable, so levels equally far from y stay in ascending order.
        levels.sort(Comparator.comparingInt(candidate -> Math.abs(levelY(mine, candidate) - y)));

        return levels;
    }

    /**
     * The cells dug for a step: the entrance landing on the first step, both lanes' dig cells,
     * and the next landing when the step ends a flight.
     */
    public static List<BlockPos> workCells(Mine mine, int step) {
        // At most one landing joins a step, because step 0 never ends a flight. That gives 8 dig
        // cells plus 24 landing cells, 32 in all.
        var cells = new ArrayList<BlockPos>(8 * TREAD_CLEAR);

        // The entrance landing, level 0, is dug together with the first step.
        if (step == 0) addLanding(cells, mine, 0, step);

        // Lane R, the down lane, is dug before lane L.
        cells.addAll(digCells(mine, step, LANE_R));
        cells.addAll(digCells(mine, step, LANE_L));

        // Step 7 ends flight 0 and also digs landing 1; step 15 digs landing 2.
        if ((step + 1) % STEPS_PER_FLIGHT == 0) addLanding(cells, mine, (step + 1) / STEPS_PER_FLIGHT, step);

        return cells;
    }

    /** Adds a landing's cells top first, the cells nearest the step's treads first. */
    private static void addLanding(List<BlockPos> cells, Mine mine, int level, int step) {
        var down = tread(mine, step, LANE_R);
        var up = tread(mine, step, LANE_L);

        var feet = new ArrayList<>(landingCells(mine, level));

        // List.sort is stable, so cells equally far from the treads keep their row-by-row order.
        feet.sort(Comparator.comparingInt(cell -> Math.min(horizontalDistance(cell, down), horizontalDistance(cell, up))));

        for (var cell : feet) for (int above = HEADROOM - 1; above >= 0; above--) cells.add(cell.above(above));
    }

    private static int horizontalDistance(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ());
    }

    /** The floors under {@link #workCells}: both treads, plus any landing's floors. */
    public static List<BlockPos> workFloors(Mine mine, int step) {
        var floors = new ArrayList<BlockPos>();

        floors.add(floor(mine, step, LANE_R));
        floors.add(floor(mine, step, LANE_L));

        if (step == 0) for (var feet : landingCells(mine, 0)) floors.add(feet.below());
        if ((step + 1) % STEPS_PER_FLIGHT == 0) {
            for (var feet : landingCells(mine, (step + 1) / STEPS_PER_FLIGHT)) floors.add(feet.below());
        }

        return floors;
    }

    /**
     * Where a miner stands to dig a step in a lane: the tread before it, or the landing the
     * flight starts from.
     */
    public static BlockPos footing(Mine mine, int step, int lane) {
        // Inside a flight, the miner stands on the previous tread of the same lane. The first step
        // of a flight is dug from the landing above it, in the column that lane uses on the new
        // flight.
        if (step % STEPS_PER_FLIGHT != 0) return tread(mine, step - 1, lane);

        int level = step / STEPS_PER_FLIGHT;

        // For step 8 this is row 23, column 2 or 3, depth 8 on landing 1. That is one above the
        // tread at row 22, depth 9, and one row beyond it.
        return at(mine, level % 2 == 0 ? FIRST_TREAD_ROW - 1 : FIRST_TREAD_ROW + STEPS_PER_FLIGHT,
                laneColumn(step, lane), level * STEPS_PER_FLIGHT);
    }

    /** The lane whose dig cells for this step include the cell, or -1. */
    public static int laneOfWorkCell(Mine mine, int step, BlockPos cell) {
        for (int lane : LANES) if (digCells(mine, step, lane).contains(cell)) return lane;

        return -1;
    }

    /** The lowest dug place: the landing when a flight is complete, otherwise the last tread of lane R. */
    public static BlockPos bottom(Mine mine) {
        int steps = mine.stepsDug();
        // With nothing dug, this is the entrance itself: landing 0 at row 14, column 1, depth 0.
        if (steps % STEPS_PER_FLIGHT == 0) return landing(mine, steps / STEPS_PER_FLIGHT);

        // Here stepsDug is not a multiple of 8, so it is at least 1 and step steps-1 exists.
        return tread(mine, steps - 1, LANE_R);
    }

    public static int levelY(Mine mine, int level) {
        return mine.entrance().getY() - level * STEPS_PER_FLIGHT;
    }

    /**
     * Places a torch may go near a feet cell: up the wall beside a tread, on the walls of a
     * landing, or on either side of a gallery.
     */
    public static List<TorchSpot> torchSpots(Mine mine, BlockPos feet) {
        var spots = new ArrayList<TorchSpot>();

        int lane = laneOf(mine, feet);
        if (lane >= 0) {
            int step = local(mine, feet)[2] - 1;

            var other = tread(mine, step, lane == LANE_L ? LANE_R : LANE_L);

            // Both lanes' treads of one step share row and depth and sit in neighbouring columns.
            // The delta is therefore one block across, and the torch faces the other lane while
            // hanging on the wall on the far side from it.
            var facing = Direction.fromDelta(other.getX() - feet.getX(), 0, other.getZ() - feet.getZ());

            for (int up = 1; up < TREAD_CLEAR; up++) spots.add(new TorchSpot(feet.above(up), facing));

            return spots;
        }

        int level = landingLevel(mine, feet);
        if (level >= 0) {
            int column = local(mine, feet)[1];
            var cells = landingCells(mine, level);
            // Odd landings lie past their flight, so their far wall is ahead along the heading;
            // even landings lie before it, so theirs is behind. farRow picks the landing row that
            // is against that wall.
            var far = level % 2 == 1 ? mine.heading() : mine.heading().getOpposite();
            int farRow = level % 2 == 1 ? 1 : 0;

            // Far wall first, nearest the miner's column and then nearest the middle.
            var order = new ArrayList<>(List.of(0, 1, 2, 3));
            // The ArrayList copy is needed because sorting the unmodifiable List.of would throw.
            // The middle term is at most 0.375, so it only orders columns the same distance from
            // the miner. From column 1 the order is 1, 2, 0, 3.
            order.sort(Comparator.comparingDouble(c -> Math.abs(c - column) + Math.abs(c - 1.5) / 4.0));
            for (int c : order) {
                // landingCells lists cells row by row, four per row, so farRow * COLUMNS + c
                // selects column c of that row.
                spots.add(new TorchSpot(cells.get(farRow * COLUMNS + c).above(2), far.getOpposite()));
            }

            // The far row comes first. Column 0 faces clockwise, so its torch hangs on the left
            // wall; column 3 faces the other way.
            for (int row : farRow == 1 ? new int[]{1, 0} : new int[]{0, 1}) {
                spots.add(new TorchSpot(cells.get(row * COLUMNS).above(2), mine.heading().getClockWise()));
                spots.add(new TorchSpot(cells.get(row * COLUMNS + COLUMNS - 1).above(2),
                        mine.heading().getCounterClockWise()));
            }

            return spots;
        }

        for (var gallery : mine.galleries()) {
            if (feet.getY() == gallery.start().getY() && owns(gallery, feet)) {
                spots.add(new TorchSpot(feet.above(), gallery.heading().getClockWise()));
                spots.add(new TorchSpot(feet.above(), gallery.heading().getCounterClockWise()));
                return spots;
            }
        }

        return spots;
    }

    /** The open level whose landing holds this feet cell, or -1. */
    public static int landingLevel(Mine mine, BlockPos feet) {
        var local = local(mine, feet);
        int column = local[1];
        int depth = local[2];
        // Landing feet only sit at depths that are multiples of 8.
        if (column < 0 || column >= COLUMNS || depth % STEPS_PER_FLIGHT != 0) return -1;
        int level = depth / STEPS_PER_FLIGHT;
        // A negative level is rejected below, so first is simply set to 0 for it.
        int first = level < 0 ? 0 : landingFirstRow(level);
        return level >= 0 && level <= openLevels(mine) && local[0] >= first && local[0] < first + LANDING_DEPTH ? level : -1;
    }

    /** Where a torch goes and which way it faces. */
    public record TorchSpot(BlockPos cell, Direction facing) {
        public TorchSpot { cell = cell.immutable(); }

        /** The wall the torch is attached to, behind the way it faces. */
        public BlockPos wall() { return cell.relative(facing.getOpposite()); }
    }

    /** Cells a miner may walk: the dug treads, the landings reached below the entrance, and the gallery floors. */
    public static List<BlockPos> walkCells(Mine mine) {
        var cells = new ArrayList<BlockPos>();

        // Only dug treads are walkable; the next open step is not yet.
        for (int step = 0; step < mine.stepsDug(); step++) {
            for (int lane : LANES) cells.add(tread(mine, step, lane));
        }

        // Level 0's landing is at the entrance and is left out. Only landings of flights fully dug
        // are included, unlike cells, which also counts the one the next step opens.
        for (int level = 1; level <= levelsReached(mine); level++) cells.addAll(landingCells(mine, level));

        for (var gallery : mine.galleries()) {
            for (int along = 0; along < gallery.length(); along++) {
                for (int width = 0; width < 2; width++) {
                    cells.add(galleryCell(gallery, along).relative(gallery.heading().getClockWise(), width));
                }
            }
        }

        return cells;
    }

    /**
     * Every column at entrance height from the entrance landing's first row to the last row
     * of level 1's landing.
     */
    public static List<BlockPos> groundPlan(Mine mine) {
        var columns = new ArrayList<BlockPos>(48);
        // Rows 13 to 24 make twelve rows of four columns, which is 48 cells.
        for (int row = landingFirstRow(0); row < landingFirstRow(1) + LANDING_DEPTH; row++) {
            for (int column = 0; column < COLUMNS; column++) columns.add(at(mine, row, column, 0));
        }

        return columns;
    }

    private static boolean owns(Gallery gallery, BlockPos pos) {
        int height = pos.getY() - gallery.start().getY();

        // A gallery owns its floor layer at -1 and its open layers 0 and 1.
        if (height < -1 || height >= 2) return false;

        var heading = gallery.heading();
        var side = heading.getClockWise();

        int alongOffset = (pos.getX() - gallery.start().getX()) * heading.getStepX()
                + (pos.getZ() - gallery.start().getZ()) * heading.getStepZ();

        int sideOffset = (pos.getX() - gallery.start().getX()) * side.getStepX()
                + (pos.getZ() - gallery.start().getZ()) * side.getStepZ();

        // The width runs to the clockwise side of the gallery's heading. For a gallery heading
        // left of the mine, that side is forward along the mine.
        return alongOffset >= 0 && alongOffset < gallery.length() && sideOffset >= 0 && sideOffset < 2;
    }

    /** A box around the stair and its landings, down past the deepest open step. */
    public static RoomBounds footprint(Mine mine) {
        // The deepest open tread, step openSteps-1, has its floor at depth openSteps+1. The
        // deepest open landing's floor is at openLevels*8+1. With 7 dug and not blocked, both give
        // 9.
        int depth = Math.max(openSteps(mine), openLevels(mine) * STEPS_PER_FLIGHT) + 1;

        var near = at(mine, landingFirstRow(0), LANE_L, depth);

        // The opposite corner is the last row of landing 1, column 3, two above the entrance,
        // which is the top of landing 0's open space.
        var far = at(mine, landingFirstRow(1) + LANDING_DEPTH - 1, COLUMNS - 1, -2);

        return new RoomBounds(Math.min(near.getX(), far.getX()), Math.min(near.getY(), far.getY()),
                Math.min(near.getZ(), far.getZ()), Math.max(near.getX(), far.getX()),
                Math.max(near.getY(), far.getY()), Math.max(near.getZ(), far.getZ()));
    }

    // Grid helpers in local coordinates: row along the heading (the entrance is row 14), column
    // across it (the entrance is column 1) and depth below the entrance.

    /** The row of a step's tread: even flights run forward from the first tread row, odd flights back. */
    private static int stepRow(int step) {
        int flight = step % STEPS_PER_FLIGHT;

        // Step 0 is at row 15 and step 7 at row 22. Step 8 starts back at row 22 and step 15 ends
        // at row 15.
        return step / STEPS_PER_FLIGHT % 2 == 0 ? FIRST_TREAD_ROW + flight : FIRST_TREAD_ROW + STEPS_PER_FLIGHT - 1 - flight;
    }

    /** The column of a lane's tread: columns 0-1 on even flights, 2-3 on odd ones. */
    private static int laneColumn(int step, int lane) {
        // Even flights use columns 0 (L) and 1 (R); odd flights use 2 (R) and 3 (L). Lane R is
        // therefore always on the inner pair.
        if (step / STEPS_PER_FLIGHT % 2 == 0) return lane == LANE_L ? 0 : 1;

        return lane == LANE_R ? 2 : 3;
    }

    /** The first row of a level's landing: before the treads on even levels, past them on odd ones. */
    private static int landingFirstRow(int level) {
        // Even landings take rows 13-14, before row 15; odd landings take rows 23-24, after row
        // 22.
        return level % 2 == 0 ? FIRST_TREAD_ROW - 2 : FIRST_TREAD_ROW + STEPS_PER_FLIGHT;
    }

    /**
     * Row, column and depth are offsets from the entrance at row 14, column 1. Negative values go
     * backward, left or upward, so depth -2 is two above the entrance.
     */
    private static BlockPos at(Mine mine, int row, int column, int depth) {
        return mine.entrance().relative(mine.heading(), row - ENTRANCE_ROW)
                .relative(mine.heading().getClockWise(), column - laneColumn(0, LANE_R)).below(depth);
    }

    /** The local coordinates (row, column, depth) of a world cell. A negative depth is above the entrance. */
    private static int[] local(Mine mine, BlockPos pos) {
        var heading = mine.heading();
        var side = heading.getClockWise();

        int alongWorld = (pos.getX() - mine.entrance().getX()) * heading.getStepX()
                + (pos.getZ() - mine.entrance().getZ()) * heading.getStepZ();

        int acrossWorld = (pos.getX() - mine.entrance().getX()) * side.getStepX()
                + (pos.getZ() - mine.entrance().getZ()) * side.getStepZ();

        // This is the inverse of at: the projections onto the heading and its clockwise side are
        // added to the entrance's row 14 and column 1.
        return new int[]{ENTRANCE_ROW + alongWorld, laneColumn(0, LANE_R) + acrossWorld,
                mine.entrance().getY() - pos.getY()};
    }

    public CompoundTag save() {
        var tag = new CompoundTag();

        var list = new ListTag();
        for (var mine : mines) {
            var entry = new CompoundTag();
            // The position is packed into a long; load reads it back with BlockPos.of.
            entry.putLong("entrance", mine.entrance().asLong());
            entry.putString("heading", mine.heading().getSerializedName());
            entry.putInt("stepsDug", mine.stepsDug());
            entry.putBoolean("blocked", mine.blocked());

            var galleries = new ListTag();
            for (var gallery : mine.galleries()) {
                var galleryTag = new CompoundTag();
                galleryTag.putInt("level", gallery.level());
                galleryTag.putLong("start", gallery.start().asLong());
                galleryTag.putString("heading", gallery.heading().getSerializedName());
                galleryTag.putInt("length", gallery.length());
                galleries.add(galleryTag);
            }
            entry.put("galleries", galleries);
            list.add(entry);
        }
        tag.put("mines", list);

        return tag;
    }

    public void load(CompoundTag tag) {
        // The whole list is replaced, so loading twice does not duplicate mines.
        mines.clear();
        for (var item : tag.getList("mines", Tag.TAG_COMPOUND)) {
            // Entries beyond the cap are ignored.
            if (mines.size() >= MAX_MINES) break;

            var entry = (CompoundTag) item;
            var heading = horizontal(entry.getString("heading"));

            // Entries without a horizontal heading or an entrance are dropped. A vertical heading
            // would make the Mine constructor throw.
            if (heading == null || !entry.contains("entrance", Tag.TAG_LONG)) continue;

            var galleries = new ArrayList<Gallery>();
            for (var galleryItem : entry.getList("galleries", Tag.TAG_COMPOUND)) {
                var galleryTag = (CompoundTag) galleryItem;
                var galleryHeading = horizontal(galleryTag.getString("heading"));

                // Negative levels are skipped and negative lengths are clamped to 0, because the
                // Gallery constructor rejects both.
                if (galleryHeading == null
                        || !galleryTag.contains("start", Tag.TAG_LONG)
                        || galleryTag.getInt("level") < 0) continue;

                galleries.add(new Gallery(galleryTag.getInt("level"), BlockPos.of(galleryTag.getLong("start")),
                        galleryHeading, Math.max(0, galleryTag.getInt("length"))));
            }

            // stepsDug is clamped to 0 for the same reason.
            mines.add(new Mine(BlockPos.of(entry.getLong("entrance")), heading,
                    Math.max(0, entry.getInt("stepsDug")), galleries, entry.getBoolean("blocked")));
        }
    }

    @Nullable
    private static Direction horizontal(String name) {
        // Only the four horizontal directions match, so a stored up or down yields null.
        for (var direction : Direction.Plane.HORIZONTAL) if (direction.getSerializedName().equals(name)) return direction;

        return null;
    }

}
