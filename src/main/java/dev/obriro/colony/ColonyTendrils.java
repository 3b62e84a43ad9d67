package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A core's tendrils: the veins and roots it grows through the ground. */
public final class ColonyTendrils {
    /** Whether the tendrils grew this block. */
    public boolean grew(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Grows the ring vein at this column top. */
    public void growRingVein(CoreBlockEntity core, ServerLevel level, BlockPos top) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Grows one outlying cell; the result code tells the caller whether to go on. */
    public int growOutlying(CoreBlockEntity core, ServerLevel level, BlockPos cell, boolean deep, boolean root) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One status line. */
    public String status(CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the block is part of a colony body. */
    public static boolean colonyBody(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How deep the core's root goes. */
    public static int rootDepth() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Natural ground the tendrils may take. */
    public static boolean naturalGround(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ticks between two growth steps. */
    public static long stepTicks(CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The point of the core's root axis at this depth. */
    public static BlockPos rootAxis(BlockPos core, UUID coreId, int depth) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the cell lies in the core's root. */
    public static boolean inRoot(BlockPos core, UUID coreId, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Clears what stands over a column top before a vein grows there. */
    public static void clearOver(ServerLevel level, BlockPos top) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the block is open (a column top is looked for below it). */
    public static boolean openOver(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }
}
