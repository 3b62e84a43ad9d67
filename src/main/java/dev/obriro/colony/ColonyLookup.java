/*
 * Finds the Core block entity at a position, giving an empty Optional for a null position, an
 * unloaded chunk, or a block that is not a Core.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ColonyLookup {
    private ColonyLookup() {
    }

    public static Optional<CoreBlockEntity> findCore(ServerLevel level, BlockPos pos) {
        // The chunk is checked before the block entity is read.
        if (pos == null || !level.hasChunkAt(pos)) return Optional.empty();
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof CoreBlockEntity core ? Optional.of(core) : Optional.empty();
    }
}
