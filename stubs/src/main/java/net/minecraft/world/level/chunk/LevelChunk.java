// Stands in for the host's LevelChunk.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A 16 x 16 column: the block states placed in it (others come from the level's generator) and its block entities.
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos at) {
        BlockState state = placed.get(at.asLong());
        return state != null ? state : level.generatedState(at.getX(), at.getY(), at.getZ());
    }

    // Stores the state and gives back the one it replaced, or null when nothing changed.
    @Nullable
    public BlockState setBlockState(BlockPos at, BlockState state) {
        BlockState old = getBlockState(at);
        if (old == state) return null;
        if (state == level.generatedState(at.getX(), at.getY(), at.getZ())) {
            placed.remove(at.asLong());
        } else {
            placed.put(at.asLong(), state);
        }
        return old;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos at) {
        return blockEntities.get(at);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        if (old != blockEntity) blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos at) {
        BlockEntity old = blockEntities.remove(at);
        if (old != null) old.setRemoved();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    // Positions with a placed state, as packed longs.
    public Iterable<Long> placedPositions() {
        return placed.keySet();
    }
}
