package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Standing and walking for work. */
public final class CoreMovement {
    private CoreMovement() {}

    /**
     * Walks toward a footing from which the target block can be worked; called every tick. A unit
     * standing in the cell itself steps off it.
     */
    public static void moveToWorkPosition(Mob mob, BlockPos target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the mob can stand safely at that footing. */
    public static boolean canStandForWork(Mob mob, BlockPos feet) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The block the mob's feet are in. */
    public static BlockPos feet(Mob mob) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether digging this cell would let a fluid in. */
    public static boolean holdsBackFluid(ServerLevel level, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether digging this cell would undermine something that must stay. */
    public static boolean undermines(ServerLevel level, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }
}
