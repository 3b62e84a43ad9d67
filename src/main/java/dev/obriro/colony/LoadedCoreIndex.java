package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The registered cores of each level, keyed by position. Lookups skip cores that have been removed
 * but not yet unregistered.
 */
public final class LoadedCoreIndex {
    /**
     * The weak keys and weak core references let an unloaded level's cores drop out without an
     * unregister call.
     */
    private static final Map<ServerLevel, Map<BlockPos, WeakReference<CoreBlockEntity>>> CORES = new WeakHashMap<>();

    private LoadedCoreIndex() {
    }

    public static synchronized void register(ServerLevel level, CoreBlockEntity core) {
        // The immutable copy stops a mutable position from moving the key. A later core at the
        // same position replaces the earlier one.
        CORES.computeIfAbsent(level, ignored -> new HashMap<>()).put(core.getBlockPos().immutable(), new WeakReference<>(core));
    }

    public static synchronized void unregister(ServerLevel level, CoreBlockEntity core) {
        Map<BlockPos, WeakReference<CoreBlockEntity>> levelCores = CORES.get(level);
        if (levelCores == null) {
            return;
        }
        // The entry is dropped only if it still refers to this core, so an old entity cannot
        // evict a newer one at the same position.
        WeakReference<CoreBlockEntity> reference = levelCores.get(core.getBlockPos());
        if (reference != null && reference.get() == core) {
            levelCores.remove(core.getBlockPos());
        }
        if (levelCores.isEmpty()) {
            // Empty level maps are dropped, so lookups return early.
            CORES.remove(level);
        }
    }

    /** The nearest registered core within {@code radius}, if any. No chunk is touched. */
    public static synchronized Optional<CoreBlockEntity> nearest(ServerLevel level, BlockPos center, int radius) {
        Map<BlockPos, WeakReference<CoreBlockEntity>> levelCores = CORES.get(level);
        if (levelCores == null || levelCores.isEmpty()) {
            return Optional.empty();
        }
        // Squared distances are compared. The cast before multiplying keeps a large radius from
        // overflowing int.
        double maximumDistance = (double) radius * radius;
        CoreBlockEntity best = null;
        double bestDistance = maximumDistance;
        for (WeakReference<CoreBlockEntity> reference : levelCores.values()) {
            CoreBlockEntity core = reference.get();
            // Removed cores are skipped here but stay in the map until unregistered.
            if (core == null || core.isRemoved()) {
                continue;
            }
            double distance = core.getBlockPos().distSqr(center);
            // <= counts a core exactly at the radius. Among equally near cores, the last one in
            // HashMap order wins.
            if (distance <= bestDistance) {
                best = core;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Every registered core in a level that has not been removed. */
    public static synchronized List<CoreBlockEntity> loaded(ServerLevel level) {
        Map<BlockPos, WeakReference<CoreBlockEntity>> levelCores = CORES.get(level);
        if (levelCores == null || levelCores.isEmpty()) {
            return List.of();
        }
        return levelCores.values().stream()
                .map(WeakReference::get)
                .filter(core -> core != null && !core.isRemoved())
                .toList();
    }
}
