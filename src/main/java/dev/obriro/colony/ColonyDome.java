package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The geometry of the dome around a core, and placing blocks in it. */
public final class ColonyDome {
    /** Squared radius the open inside stays under (about 7.5 blocks, as ColonyGiftBlocks reads the dome). */
    private static final int INSIDE_R2 = 56;
    /** Squared radius the two-layer wall stays under. */
    private static final int WALL_R2 = 81;
    /** Highest cell of the inside above the Core. */
    private static final int TOP = 8;
    /** A hole in the dome waits this long before it is grown shut again (30 seconds). */
    private static final long REGROW_TICKS = 20L * 30L;

    /** The shapes around BlockPos.ZERO, built once. */
    private static List<BlockPos> floor, inside, wall;

    private ColonyDome() {}

    /** The dome's floor cells around the core. */
    public static List<BlockPos> floorCells(BlockPos core) {
        shapes();
        return around(core, floor);
    }

    /** The open cells inside the dome around the core. */
    public static List<BlockPos> insideCells(BlockPos core) {
        shapes();
        return around(core, inside);
    }

    /** The dome's wall (shell) cells around the core. */
    public static List<BlockPos> wallCells(BlockPos core) {
        shapes();
        return around(core, wall);
    }

    /** Whether the offset from the core is one of the four doorways (3 wide, 3 high, on the axes). */
    static boolean doorway(int dx, int dy, int dz) {
        return dy >= 0 && dy <= 2 && (Math.abs(dx) <= 1 || Math.abs(dz) <= 1);
    }

    /** Whether the wall cell belongs to the outer of the wall's two layers (no inside cell beside it). */
    public static boolean outerWall(BlockPos core, BlockPos cell) {
        int dx = cell.getX() - core.getX(), dy = cell.getY() - core.getY(), dz = cell.getZ() - core.getZ();
        for (Direction side : Direction.values()) {
            if (open(dx + side.getStepX(), dy + side.getStepY(), dz + side.getStepZ())) return false;
        }
        return true;
    }

    private static boolean open(int dx, int dy, int dz) {
        return dy >= 0 && dy <= TOP && dx * dx + dy * dy + dz * dz < INSIDE_R2;
    }

    private static List<BlockPos> around(BlockPos core, List<BlockPos> shape) {
        List<BlockPos> out = new ArrayList<>(shape.size());
        for (BlockPos rel : shape) out.add(core.offset(rel));
        return out;
    }

    private static synchronized void shapes() {
        if (wall != null) return;
        List<BlockPos> f = new ArrayList<>(), in = new ArrayList<>(), w = new ArrayList<>();
        for (int dy = -1; dy <= TOP + 1; dy++) {
            for (int dx = -TOP - 1; dx <= TOP + 1; dx++) {
                for (int dz = -TOP - 1; dz <= TOP + 1; dz++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    if (dy == -1) {
                        // The floor lies under the inside and under the wall's foot.
                        if (dx * dx + dz * dz < WALL_R2) f.add(new BlockPos(dx, dy, dz));
                    } else if (open(dx, dy, dz)) {
                        // The Core's own cell is no open cell.
                        if (dx != 0 || dy != 0 || dz != 0) in.add(new BlockPos(dx, dy, dz));
                    } else if (d2 < WALL_R2 && !doorway(dx, dy, dz)) {
                        w.add(new BlockPos(dx, dy, dz));
                    }
                }
            }
        }
        floor = List.copyOf(f);
        inside = List.copyOf(in);
        wall = List.copyOf(w);
    }

    /** Clears the dome's crown above a spot, for a body of that height. */
    public static void clearCrown(CoreBlockEntity core, ServerLevel level, BlockPos spot, int height) {
        Set<BlockPos> shell = new HashSet<>(wallCells(core.getBlockPos()));
        for (int i = 0; i < Math.max(1, height); i++) {
            BlockPos at = spot.above(i);
            BlockState state = level.getBlockState(at);
            if (shell.contains(at) && !state.isAir() && domeBlock(state)) {
                put(level, at, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** The blocks the dome is built of. */
    private static boolean domeBlock(BlockState state) {
        return state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH) || state.is(ModBlocks.GLOW_POD);
    }

    /** Sets a block in the dome. */
    public static void put(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.hasChunkAt(pos) || level.getBlockState(pos) == state) return;
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Whether a player rides this body. */
    public static boolean carriesPlayer(LivingEntity body) {
        for (Entity rider : body.getPassengers()) {
            if (rider instanceof Player || rider instanceof LivingEntity living && carriesPlayer(living)) return true;
        }
        return false;
    }

    /** How long a hole waits before the colony regrows it. */
    public static long regrowTicks() {
        return REGROW_TICKS;
    }
}
