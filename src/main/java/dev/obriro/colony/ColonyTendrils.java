package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A core's tendrils: the veins and roots it grows through the ground. */
public final class ColonyTendrils {
    /** growOutlying: natural ground was eaten and turned to vein. */
    public static final int EATEN = 0;
    /** growOutlying: an open cell underground was bridged with vein. */
    public static final int BRIDGED = 1;
    /** growOutlying: the cell is passed over (already vein, kept, blocked or open at the surface). */
    public static final int PASSED = 2;
    /** growOutlying: the cell's chunk is not loaded; try again later. */
    public static final int WAIT = 3;
    /** How deep the Core's central root goes, in layers. */
    private static final int ROOT_DEPTH = 16;
    /** Ticks between two growth steps. */
    private static final long STEP_TICKS = 20L;

    /** The cells the tendrils turned into vein. */
    private final LongOpenHashSet grown = new LongOpenHashSet();

    /** Whether the tendrils grew this block. */
    public boolean grew(BlockPos pos) {
        return grown.contains(pos.asLong());
    }

    /** Grows the ring vein at this column top. */
    public void growRingVein(CoreBlockEntity core, ServerLevel level, BlockPos top) {
        ColonyDome.put(level, top, ModBlocks.INFESTED_GROUND.defaultBlockState());
        grown.add(top.asLong());
        core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
        core.setChanged();
    }

    /**
     * Grows one outlying cell (a root or cord cell); {@link #EATEN}, {@link #BRIDGED}, {@link #PASSED}
     * or {@link #WAIT}. Open cells are bridged only when deep; a root cell grows only inside the root.
     */
    public int growOutlying(CoreBlockEntity core, ServerLevel level, BlockPos cell, boolean deep, boolean root) {
        if (level.isOutsideBuildHeight(cell)) return PASSED;
        if (!level.hasChunkAt(cell)) return WAIT;
        BlockState state = level.getBlockState(cell);
        if (state.is(ModBlocks.INFESTED_GROUND) || !state.getFluidState().isEmpty() || colonyBody(state)
                || core.tendrilsKeepOff(cell) || level.getBlockEntity(cell) != null
                || state.getDestroySpeed(level, cell) < 0.0F) {
            return PASSED;
        }
        int result;
        if (naturalGround(core, level, cell, state)) {
            result = EATEN;
        } else if (deep && (state.isAir() || state.canBeReplaced())) {
            result = BRIDGED;
        } else {
            return PASSED;
        }
        ColonyDome.put(level, cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        grown.add(cell.asLong());
        core.setChanged();
        return result;
    }

    /** One status line. */
    public String status(CoreBlockEntity core) {
        return grown.size() + " vein cell" + (grown.size() == 1 ? "" : "s") + " grown, root " + rootDepth()
                + " deep, a step every " + stepTicks(core) + " ticks";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        long[] cells = grown.toLongArray();
        java.util.Arrays.sort(cells);
        tag.putLongArray("grown", cells);
        return tag;
    }

    public void load(CompoundTag tag) {
        grown.clear();
        for (long cell : tag.getLongArray("grown")) grown.add(cell);
    }

    /** Whether the block is part of a colony body. */
    public static boolean colonyBody(BlockState state) {
        return state.is(ModBlocks.CORE) || state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)
                || state.is(ModBlocks.GLOW_POD) || state.is(ModBlocks.LIGHT_POD) || state.is(ModBlocks.CORE_CRAFTER)
                || state.is(ModBlocks.SUB_CORE_EGG) || state.is(ModBlocks.INFECTED_CARCASS)
                || state.is(ModBlocks.INFESTED_GROUND_STAIRS);
    }

    /** How deep the core's root goes. */
    public static int rootDepth() {
        return ROOT_DEPTH;
    }

    /** Natural ground the tendrils may take: soil, sand, gravel, clay and plain stone, not ores. */
    public static boolean naturalGround(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY))) {
            return false;
        }
        return !core.tendrilsKeepOff(pos);
    }

    /** Ticks between two growth steps. */
    public static long stepTicks(CoreBlockEntity core) {
        return STEP_TICKS;
    }

    /**
     * The point of the core's root axis at this depth: straight down at first, then winding in a
     * slow turn whose start the colony's id picks, at most two blocks off the Core's column.
     */
    public static BlockPos rootAxis(BlockPos core, UUID coreId, int depth) {
        double start = Math.floorMod(coreId.getLeastSignificantBits(), 360L) * Math.PI / 180.0;
        double turn = start + depth * 0.25;
        double off = Math.min(2.0, depth / 6.0);
        return new BlockPos(core.getX() + (int) Math.round(Math.cos(turn) * off), core.getY() - depth,
                core.getZ() + (int) Math.round(Math.sin(turn) * off));
    }

    /** Whether the cell lies in the core's root (within one block of its axis, down to its depth). */
    public static boolean inRoot(BlockPos core, UUID coreId, BlockPos cell) {
        int depth = core.getY() - cell.getY();
        if (depth < 1 || depth > ROOT_DEPTH) return false;
        BlockPos axis = rootAxis(core, coreId, depth);
        int dx = cell.getX() - axis.getX(), dz = cell.getZ() - axis.getZ();
        return dx * dx + dz * dz <= 2;
    }

    /** Clears what stands over a column top before a vein grows there (plants, snow layers). */
    public static void clearOver(ServerLevel level, BlockPos top) {
        for (int up = 1; up <= 2; up++) {
            BlockPos at = top.above(up);
            BlockState state = level.getBlockState(at);
            if (state.isAir() || !state.canBeReplaced() || !state.getFluidState().isEmpty()) return;
            level.destroyBlock(at, false);
        }
    }

    /** Whether the block is open (a column top is looked for below it). */
    public static boolean openOver(BlockState state) {
        return state.getFluidState().isEmpty()
                && (state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES));
    }
}
