package dev.obriro.colony;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** What a core senses underground: lava and ores around it. */
public final class ColonyWorldSense {
    /** Things the core senses; the names are shown. */
    public enum Kind {
        LAVA,
        IRON,
        COAL
    }

    /** How far around the Core the sense reaches, sideways and down. */
    private static final int REACH = 24, DEPTH = 40;
    /** Columns sensed per call of {@link #sense}. */
    private static final int COLUMNS_PER_STEP = 16;

    /** What the last finished sweep found. */
    private final Map<Kind, Set<BlockPos>> sensed = new EnumMap<>(Kind.class);
    /** What the running sweep has found so far. */
    private final Map<Kind, Set<BlockPos>> sweep = new EnumMap<>(Kind.class);
    /** The next column of the running sweep, and how many sweeps finished. */
    private int cursor, sweeps;

    /** Positions sensed of that kind. */
    public Iterable<BlockPos> sensed(Kind kind) {
        return List.copyOf(sensed.getOrDefault(kind, Set.of()));
    }

    /**
     * Senses the next few columns under and around the Core; a finished sweep replaces what was
     * sensed before. Unloaded columns are passed over.
     */
    public void sense(ServerLevel level, BlockPos core) {
        int side = REACH * 2 + 1;
        for (int n = 0; n < COLUMNS_PER_STEP; n++) {
            int x = core.getX() - REACH + cursor % side;
            int z = core.getZ() - REACH + cursor / side;
            BlockPos column = new BlockPos(x, core.getY(), z);
            if (level.hasChunkAt(column)) {
                int bottom = Math.max(level.getMinBuildHeight(), core.getY() - DEPTH);
                for (int y = core.getY() + 8; y >= bottom; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    Kind kind = kindOf(level.getBlockState(pos));
                    if (kind != null) sweep.computeIfAbsent(kind, k -> new HashSet<>()).add(pos);
                }
            }
            if (++cursor >= side * side) {
                cursor = 0;
                sweeps++;
                sensed.clear();
                sensed.putAll(sweep);
                sweep.clear();
            }
        }
    }

    /** One status line. */
    public String summary(ServerLevel level, BlockPos core) {
        StringBuilder out = new StringBuilder();
        for (Kind kind : Kind.values()) {
            Set<BlockPos> found = sensed.getOrDefault(kind, Set.of());
            if (out.length() > 0) out.append(", ");
            out.append(found.size()).append(' ').append(kind.name().toLowerCase(Locale.ROOT));
            BlockPos nearest = found.stream().min(Comparator.comparingDouble(core::distSqr)).orElse(null);
            if (nearest != null) {
                out.append(" (nearest ").append((int) Math.sqrt(core.distSqr(nearest))).append(" blocks ")
                        .append(compass(nearest.getX() - core.getX(), nearest.getZ() - core.getZ())).append(')');
            }
        }
        int side = REACH * 2 + 1;
        return out + "; sweep " + (sweeps + 1) + " at " + (cursor * 100 / (side * side)) + "%";
    }

    /** The kind of this block, or null when the core does not sense it. */
    public static @Nullable Kind kindOf(BlockState state) {
        if (state.is(Blocks.LAVA)) return Kind.LAVA;
        if (state.is(BlockTags.IRON_ORES)) return Kind.IRON;
        if (state.is(BlockTags.COAL_ORES)) return Kind.COAL;
        return null;
    }

    /** The compass word for a horizontal offset; north is negative Z. */
    public static String compass(int dx, int dz) {
        return ColonyPing.direction(dx, dz);
    }

    /**
     * Estimated cost of digging straight from a spot to an ore: the walk across, each solid block on
     * the straight line costing as much as a mine step (8), and 3 per block of height.
     */
    public static double digEffort(ServerLevel level, BlockPos from, BlockPos ore) {
        double dx = ore.getX() - from.getX(), dy = ore.getY() - from.getY(), dz = ore.getZ() - from.getZ();
        double walk = Math.sqrt(dx * dx + dz * dz);
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))));
        int solid = 0;
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos cell = BlockPos.containing(from.getX() + 0.5 + dx * t, from.getY() + 0.5 + dy * t,
                    from.getZ() + 0.5 + dz * t);
            if (cell.equals(last) || !level.hasChunkAt(cell)) continue;
            last = cell;
            BlockState state = level.getBlockState(cell);
            if (!state.isAir() && state.getFluidState().isEmpty()) solid++;
        }
        return walk + 8.0 * solid + 3.0 * Math.abs(dy);
    }
}
