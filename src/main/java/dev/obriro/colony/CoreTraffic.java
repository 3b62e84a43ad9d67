package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/** Reservations of footings, and "make room" requests between units. */
public final class CoreTraffic {
    private CoreTraffic() {}

    /** Asks units standing at or around the spot to move away. */
    public static void requestClearance(Mob asker, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Who asks, who should move, and which block to clear. */
    public static void requestPassageClearance(Mob asker, Mob mover, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Asks a unit standing in the cell to step off it. */
    public static void askToStepOff(Mob unit, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Marks a footing as taken by this mob. */
    public static void reserve(Mob mob, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the footing is free for this mob. */
    public static boolean available(Mob mob, BlockPos pos) {
        return CoreNarrowPassage.available(mob, pos);
    }
}
