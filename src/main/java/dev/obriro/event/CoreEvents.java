package dev.obriro.event;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.LoadedCoreIndex;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The mod's game-bus listeners. */
public final class CoreEvents {

    private CoreEvents() {
    }

    /** Adds the game event listeners. */
    public static void register() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The nearest loaded Core within radius blocks of center. */
    public static Optional<CoreBlockEntity> findNearestCore(ServerLevel level, BlockPos center, int radius) {
        return LoadedCoreIndex.nearest(level, center, radius);
    }
}
