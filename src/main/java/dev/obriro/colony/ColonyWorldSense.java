package dev.obriro.colony;

import net.minecraft.core.BlockPos;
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

    /** Positions sensed of that kind. */
    public Iterable<BlockPos> sensed(Kind kind) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One status line. */
    public String summary(ServerLevel level, BlockPos core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The kind of this block, or null when the core does not sense it. */
    public static @Nullable Kind kindOf(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The compass word for a horizontal offset; north is negative Z. */
    public static String compass(int dx, int dz) {
        return ColonyPing.direction(dx, dz);
    }

    /** Estimated cost of digging straight from a spot to an ore. */
    public static double digEffort(ServerLevel level, BlockPos from, BlockPos ore) {
        throw new UnsupportedOperationException("not written yet");
    }
}
