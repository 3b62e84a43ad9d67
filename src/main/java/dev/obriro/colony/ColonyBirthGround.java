package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where the colony may grow its units: the buildable spots around its own Core.
 *
 * <pre>
 * Development  →  a ring around the Core
 * Incubation   →  a ring with a phase-two crew, otherwise closed
 * Awakening    →  the layer just above the dome floor
 * later        →  a sphere of cells around the Core, or anything standing on infested ground
 * </pre>
 */
public final class ColonyBirthGround {
    private static final int RADIUS = 8;

    /** Built once, lazily — every query below would otherwise re-derive them, every candidate. */
    private static List<BlockPos> ring, layer, inside;
    private static Set<BlockPos> layerSet;
    /** How far above or below a SubCore a spot may be and still count as its land. */
    static final int SUBCORE_LAND_UP = 3;

    public enum Rule { RING, CLOSED, LAYER, SPHERE }

    private ColonyBirthGround() {}

    /** Which rule decides where the Core may grow units right now. */
    public static Rule rule(CoreBlockEntity core, boolean phaseTwoCrew) {
        return switch (core.phase()) {
            case DEVELOPMENT -> Rule.RING;
            case INCUBATION -> phaseTwoCrew ? Rule.RING : Rule.CLOSED;
            case AWAKENING -> Rule.LAYER;
            default -> Rule.SPHERE;
        };
    }

    /** Whether the rule lets a unit grow at {@code pos}. */
    public static boolean allows(CoreBlockEntity core, Level level, Rule rule, BlockPos pos) {
        shapes();
        // The shapes are stored as offsets from ZERO, so candidates are compared as offsets from
        // the Core.
        BlockPos rel = pos.subtract(core.getBlockPos());
        return switch (rule) {
            // The eight cells around the Core at its own height; the Core's own cell is excluded.
            case RING -> rel.getY() == 0
                    && Math.abs(rel.getX()) <= 1
                    && Math.abs(rel.getZ()) <= 1
                    && (rel.getX() != 0 || rel.getZ() != 0);
            case CLOSED -> false;
            case LAYER -> layerSet.contains(rel);
            case SPHERE -> insideSphere(rel.getX(), rel.getY(), rel.getZ())
                    || level.getBlockState(pos.below()).is(ModBlocks.INFESTED_GROUND);
        };
    }

    /**
     * Whether {@code pos}, standing on {@code under}, is the Core's own land: infested ground or
     * colony body below it, the Core's own 3x3 level, the layer or sphere around the Core, or the
     * root top of one of its SubCores.
     */
    public static boolean coreLand(CoreBlockEntity core, Level level, BlockPos pos, BlockPos under) {
        shapes();
        // The block below is read only when its chunk is loaded; otherwise only the shape tests
        // decide.
        if (level.hasChunkAt(under)) {
            BlockState state = level.getBlockState(under);
            if (state.is(ModBlocks.INFESTED_GROUND) || ColonyTendrils.colonyBody(state)) {
                return true;
            }
        }
        BlockPos rel = pos.subtract(core.getBlockPos());
        // Unlike RING, this also accepts the Core's own cell.
        if (rel.getY() == 0 && Math.abs(rel.getX()) <= 1 && Math.abs(rel.getZ()) <= 1) return true;
        if (layerSet.contains(rel)) return true;
        if (insideSphere(rel.getX(), rel.getY(), rel.getZ())) return true;
        // Around the top of any SubCore's root.
        int across = ColonySubCores.rootTopRadius() + 1;
        for (BlockPos spot : core.subCores().spots()) {
            int dx = pos.getX() - spot.getX(), dz = pos.getZ() - spot.getZ();
            // This is a vertical cylinder: a horizontal radius of rootTopRadius + 1 and
            // SUBCORE_LAND_UP blocks up or down. A root radius of 2 gives dx² + dz² ≤ 9.
            if (dx * dx + dz * dz <= across * across && Math.abs(pos.getY() - spot.getY()) <= SUBCORE_LAND_UP) return true;
        }
        return false;
    }

    /** The cells a birth may be tried on, nearest the preferred spot first. */
    public static List<BlockPos> candidates(CoreBlockEntity core, Rule rule, BlockPos preferred) {
        shapes();
        BlockPos anchor = core.getBlockPos();
        ArrayList<BlockPos> out = new ArrayList<>();
        for (BlockPos rel : switch (rule) {
            case RING -> ring;
            case CLOSED -> List.<BlockPos>of();
            case LAYER -> layer;
            case SPHERE -> inside;
        }) out.add(anchor.offset(rel));
        if (rule == Rule.SPHERE) {
            // Also offer the box of cells around the preferred spot.
            for (BlockPos pos : BlockPos.betweenClosed(preferred.offset(-RADIUS / 2, -2, -RADIUS / 2),
                    preferred.offset(RADIUS / 2, 2, RADIUS / 2))) {
                // betweenClosed hands back one mutable position that changes on every step, so
                // each cell must be copied before it is kept.
                out.add(pos.immutable());
            }
        }
        // Nearest to the preferred spot first, whatever rule produced the cell.
        out.sort(Comparator.comparingDouble(preferred::distSqr));
        return out;
    }

    /** True if the cell and its six neighbours all lie within {@link #RADIUS} of the centre. */
    static boolean insideSphere(int x, int y, int z) {
        // A cell counts only if its six neighbours are inside too. With RADIUS 8, (7,0,0) passes
        // (49, 64 and 36 are all at most 64), but (8,0,0) fails because its neighbour scores 81.
        int r2 = RADIUS * RADIUS;
        return x * x + y * y + z * z <= r2
                && (x + 1) * (x + 1) + y * y + z * z <= r2
                && (x - 1) * (x - 1) + y * y + z * z <= r2
                && x * x + (y + 1) * (y + 1) + z * z <= r2
                && x * x + (y - 1) * (y - 1) + z * z <= r2
                && x * x + y * y + (z + 1) * (z + 1) <= r2
                && x * x + y * y + (z - 1) * (z - 1) <= r2;
    }

    /**
     * Lazy, one-time build of the shared shapes, all relative to BlockPos.ZERO so they compare
     * directly with offsets from the Core. ring is assigned last and doubles as the done flag:
     * once it is non-null, the other three are set. Every caller enters this synchronized method
     * first, so it sees all four fields.
     */
    private static synchronized void shapes() {
        if (ring != null) return;

        ArrayList<BlockPos> rim = new ArrayList<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            if (x != 0 || z != 0) rim.add(new BlockPos(x, 0, z));
        }

        ArrayList<BlockPos> lay = new ArrayList<>();
        // The layer is the cells one block above the dome floor, not the floor itself.
        for (BlockPos pos : ColonyDome.floorCells(BlockPos.ZERO)) lay.add(pos.above());

        List<BlockPos> space = ColonyDome.insideCells(BlockPos.ZERO);
        ArrayList<BlockPos> ball = new ArrayList<>();
        for (BlockPos pos : space) if (insideSphere(pos.getX(), pos.getY(), pos.getZ())) ball.add(pos);

        layerSet = new HashSet<>(lay);
        layer = List.copyOf(lay);
        inside = List.copyOf(ball);
        ring = List.copyOf(rim);
    }
}
