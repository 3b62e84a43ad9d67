package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

/**
 * Large sap web: a flat 5x5 pattern of tiles laid around a hub.
 *
 * Each tile stores its part of the pattern, whether it is shown, and, for tiles on the
 * rim, the side it is anchored to.
 */
public final class LargeSapWebBlock extends SapWebBlock {

    /**
     * Overrides the parent's codec so decoded blocks are built as large webs.
     */
    public static final MapCodec<LargeSapWebBlock> CODEC = simpleCodec(LargeSapWebBlock::new);
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final BooleanProperty SHOWN = BooleanProperty.create("shown");
    public static final EnumProperty<Anchor> ANCHOR = EnumProperty.create("anchor", Anchor.class);

    /** How many blocks out a rim tile looks for a column to anchor to. */
    public static final int ANCHOR_REACH = 2;

    /** Half-width of the 5x5 pattern. */
    public static final int RADIUS = 2;

    /** A tile's offset from the hub; LONE is a tile with no laid neighbour. */
    public enum Part implements StringRepresentable {
        /**
         * HUB and LONE share offset (0, 0); at() skips LONE, so (0, 0) gives HUB.
         */
        HUB(0, 0),
        SPOKE_N(0, -1), SPOKE_E(1, 0), SPOKE_S(0, 1), SPOKE_W(-1, 0),
        DIAG_NE(1, -1), DIAG_SE(1, 1), DIAG_SW(-1, 1), DIAG_NW(-1, -1),
        RING_NNE(1, -2), RING_ENE(2, -1), RING_ESE(2, 1), RING_SSE(1, 2),
        RING_SSW(-1, 2), RING_WSW(-2, 1), RING_WNW(-2, -1), RING_NNW(-1, -2),
        RIM_N(0, -2), RIM_E(2, 0), RIM_S(0, 2), RIM_W(-2, 0),
        CORNER_NE(2, -2), CORNER_SE(2, 2), CORNER_SW(-2, 2), CORNER_NW(-2, -2),
        LONE(0, 0);

        public final int dx;
        public final int dz;
        private final String id;

        Part(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
            this.id = name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Offsets outside -2..2 on either axis match nothing and give LONE, for example at(3, 0).
         */
        public static Part at(int dx, int dz) {
            for (Part part : values()) {
                if (part != LONE && part.dx == dx && part.dz == dz) return part;
            }
            return LONE;
        }

        /** Whether the tile is a rim tile: straight out from the hub on an edge, or on a corner. */
        public boolean rim() {
            // Eight tiles are rim: four edge midpoints and four corners. RIM_N (0, -2) is rim;
            // RING_NNE (1, -2) lies on the same edge but is not.
            return this != LONE && (Math.abs(dx) == RADIUS && dz == 0
                    || Math.abs(dz) == RADIUS && dx == 0
                    || Math.abs(dx) == RADIUS && Math.abs(dz) == RADIUS);
        }

        /** The sides a rim tile faces outward: one for an edge tile, two for a corner. */
        public List<Direction> outward() {
            if (!rim()) return List.of();
            // For example CORNER_NE (2, -2) gives [NORTH, EAST] and RIM_E (2, 0) gives [EAST].
            Direction ns = dz == -RADIUS ? Direction.NORTH : dz == RADIUS ? Direction.SOUTH : null;
            Direction ew = dx == RADIUS ? Direction.EAST : dx == -RADIUS ? Direction.WEST : null;
            // List.of rejects nulls; rim() ensures at least one of ns and ew is set.
            return ns != null && ew != null ? List.of(ns, ew) : List.of(ns != null ? ns : ew);
        }
    }

    /** The side a rim tile hangs from, or OUT when it hangs from nothing. */
    public enum Anchor implements StringRepresentable {
        OUT, NORTH, EAST, SOUTH, WEST;

        private final String id = name().toLowerCase(Locale.ROOT);

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * UP and DOWN have no anchor and map to OUT.
         */
        public static Anchor of(Direction side) {
            return switch (side) {
                case NORTH -> NORTH;
                case EAST -> EAST;
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                default -> OUT;
            };
        }
    }

    public LargeSapWebBlock(BlockBehaviour.Properties properties) {
        // large = true gives the flat sheet shape and the large-web guardian reports.
        super(properties, true);
        registerDefaultState(stateDefinition.any()
                .setValue(PART, Part.LONE)
                .setValue(SHOWN, false)
                .setValue(ANCHOR, Anchor.OUT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, SHOWN, ANCHOR);
    }

    /**
     * A web state for the given part; only rim tiles keep their anchor, all others are OUT.
     */
    public static BlockState laid(Part part, Anchor anchor, boolean shown) {
        // Inner tiles are forced to OUT, so no state ever carries an anchor on a non-rim tile.
        return ModBlocks.LARGE_SAP_WEB.defaultBlockState()
                .setValue(PART, part)
                .setValue(SHOWN, shown)
                .setValue(ANCHOR, part.rim() ? anchor : Anchor.OUT);
    }

    /**
     * An unshown, unanchored tile; offsets outside the pattern give LONE.
     */
    public static BlockState laid(int dx, int dz) {
        return laid(Part.at(dx, dz), Anchor.OUT, false);
    }

    /**
     * The part at an offset if any of its eight neighbours inside the pattern is laid,
     * otherwise LONE.
     */
    public static Part partOf(int dx, int dz, Laid laid) {
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oz == 0) continue;
                int nx = dx + ox, nz = dz + oz;
                // Neighbours outside the 5x5 are never asked, and the tile itself is not counted,
                // so a single laid tile alone is LONE.
                if (Math.abs(nx) <= RADIUS && Math.abs(nz) <= RADIUS && laid.at(nx, nz)) {
                    return Part.at(dx, dz);
                }
            }
        }
        return Part.LONE;
    }

    /**
     * Tells whether a tile is laid at an offset from the hub.
     */
    @FunctionalInterface
    public interface Laid {
        boolean at(int dx, int dz);
    }

    /**
     * The side a rim tile anchors to: the nearest outward side with a column that holds a
     * line within reach, or a carcass close enough on that side. Non-rim tiles are OUT.
     */
    public static Anchor anchorFor(Level level, BlockPos cell, Part part,
                                   List<InfectedCarcassEntity> trees) {
        if (!part.rim()) return Anchor.OUT;

        // The nearest anchor wins; a tile with none stays OUT.
        Anchor best = Anchor.OUT;
        double bestGap = Double.MAX_VALUE;

        for (Direction side : part.outward()) {
            for (int k = 1; k <= ANCHOR_REACH; k++) {
                BlockPos at = cell.relative(side, k);
                // bestGap is measured in empty blocks between tile and column, so a column at
                // distance k scores k - 1. A side stops once it cannot beat the best so far, which
                // keeps the earlier side on a tie. Both blocks of the column must be loaded before
                // they are read.
                if (k - 1 >= bestGap || !level.isLoaded(at) || !level.isLoaded(at.above())) {
                    break;
                }
                // getOpposite is the column's face that points back toward the web.
                if (holdsLine(level, at, side.getOpposite())) {
                    best = Anchor.of(side);
                    // A column right beside the tile (k = 1) scores a gap of 0.
                    bestGap = k - 1;
                    break;
                }
            }

            double cx = cell.getX() + 0.5, cz = cell.getZ() + 0.5;
            for (InfectedCarcassEntity tree : trees) {
                AABB box = tree.getBoundingBox();
                // The carcass box must reach into the band from the cell's floor up to two blocks
                // above it.
                if (box.maxY < cell.getY() || box.minY > cell.getY() + 2) continue;

                // Distance from the tile's outer face to the box's near face; negative when the
                // box reaches into the tile. For example NORTH with cell z = 10 and box maxZ = 9.5
                // gives 0.5.
                double gap = switch (side) {
                    case NORTH -> cell.getZ() - box.maxZ;
                    case SOUTH -> box.minZ - (cell.getZ() + 1);
                    case EAST -> box.minX - (cell.getX() + 1);
                    default -> cell.getX() - box.maxX;
                };

                double across = switch (side) {
                    // Sideways distance from the tile's centre line to the box, 0 when the centre
                    // lies within the box's span.
                    case EAST, WEST -> Math.max(0, Math.max(box.minZ - cz, cz - box.maxZ));
                    default -> Math.max(0, Math.max(box.minX - cx, cx - box.maxX));
                };
                // The carcass must sit just beyond the tile on this side and roughly in line with it.
                if (gap < -0.5 || gap > 1.5 || across > 1) continue;

                // Only a strictly nearer carcass replaces the best. The gap is clamped to 0, so an
                // overlapping carcass ties with an adjacent column instead of beating it.
                if (!(Math.max(0, gap) >= bestGap)) {
                    best = Anchor.of(side);
                    bestGap = Math.max(0, gap);
                }
            }
        }
        return best;
    }

    /**
     * A two-high column that holds a web line: a log in either block, or both blocks
     * sturdy on the face toward the web.
     */
    private static boolean holdsLine(Level level, BlockPos at, Direction face) {
        BlockState low = level.getBlockState(at), high = level.getBlockState(at.above());
        // && binds tighter than ||: either log alone is enough, otherwise both blocks must be
        // sturdy.
        return low.is(BlockTags.LOGS) || high.is(BlockTags.LOGS)
                || low.isFaceSturdy(level, at, face) && high.isFaceSturdy(level, at.above(), face);
    }
}
