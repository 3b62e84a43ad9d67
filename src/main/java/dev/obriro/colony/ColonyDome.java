package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The geometry of the dome around a core, and placing blocks in it. */
public final class ColonyDome {
    private ColonyDome() {}

    /** The dome's floor cells around the core. */
    public static List<BlockPos> floorCells(BlockPos core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The open cells inside the dome around the core. */
    public static List<BlockPos> insideCells(BlockPos core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The dome's wall (shell) cells around the core. */
    public static List<BlockPos> wallCells(BlockPos core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Clears the dome's crown above a spot, for a body of that height. */
    public static void clearCrown(CoreBlockEntity core, ServerLevel level, BlockPos spot, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets a block in the dome. */
    public static void put(ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a player rides this body. */
    public static boolean carriesPlayer(LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How long a hole waits before the colony regrows it. */
    public static long regrowTicks() {
        throw new UnsupportedOperationException("not written yet");
    }
}
