package dev.obriro.colony;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * The chunks the colony has claimed, in the order they were claimed: a free 5x5 around the Core to
 * start, then one chunk at a time, each bordering what is already claimed.
 */
public final class ColonyClaims {
    /**
     * The radius of the starting square: 5x5.
     */
    public static final int START_RADIUS = 2;

    /**
     * A linked set keeps claim order, which chunks() and save() both follow.
     */
    private final LongLinkedOpenHashSet chunks = new LongLinkedOpenHashSet();
    /**
     * Only ever increases.
     */
    private int revision;

    /** Claims the starting 5x5 around the Core, if nothing is claimed yet. */
    public void ensureStart(BlockPos core) {
        // A loaded non-empty set also skips this, so the start is never added twice.
        if (!chunks.isEmpty()) {
            return;
        }
        ChunkPos center = new ChunkPos(core);
        // START_RADIUS 2 gives 25 chunks.
        for (int dx = -START_RADIUS; dx <= START_RADIUS; dx++) {
            for (int dz = -START_RADIUS; dz <= START_RADIUS; dz++) {
                chunks.add(ChunkPos.asLong(center.x + dx, center.z + dz));
            }
        }
        revision++;
    }

    public boolean claimed(ChunkPos chunk) {
        return chunks.contains(chunk.toLong());
    }

    public boolean claimed(BlockPos at) {
        return chunks.contains(ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4));
    }

    public int size() {
        return chunks.size();
    }

    /** Bumped whenever the set changes: on the starting claim, on every {@link #claim} and on load. */
    public int revision() {
        return revision;
    }

    public List<ChunkPos> chunks() {
        ArrayList<ChunkPos> result = new ArrayList<>(chunks.size());
        LongListIterator it = chunks.iterator();
        while (it.hasNext()) {
            result.add(new ChunkPos(it.nextLong()));
        }
        return result;
    }

    /**
     * Whether the colony could claim this chunk next: unclaimed, and sharing a side with a claimed chunk.
     */
    public boolean frontier(ChunkPos chunk) {
        if (claimed(chunk)) {
            return false;
        }
        // Only the four side neighbours count; touching at a corner is not enough.
        return chunks.contains(ChunkPos.asLong(chunk.x + 1, chunk.z))
                || chunks.contains(ChunkPos.asLong(chunk.x - 1, chunk.z))
                || chunks.contains(ChunkPos.asLong(chunk.x, chunk.z + 1))
                || chunks.contains(ChunkPos.asLong(chunk.x, chunk.z - 1));
    }

    /**
     * Takes the chunk for the colony.
     *
     * @return false if it was not claimable (already owned, or not bordering what is owned)
     */
    public boolean claim(ChunkPos chunk) {
        // A duplicate claim returns false without bumping revision. With nothing claimed, every
        // claim fails until ensureStart or load.
        if (!frontier(chunk)) {
            return false;
        }
        chunks.add(chunk.toLong());
        revision++;
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("chunks", chunks.toLongArray());
        return tag;
    }

    public void load(CompoundTag tag) {
        chunks.clear();
        for (long chunk : tag.getLongArray("chunks")) {
            chunks.add(chunk);
        }
        // Bumped even when the loaded set equals the old one.
        revision++;
    }
}
