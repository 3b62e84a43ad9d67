/*
 * Keeps the chunks around each colony core loaded, and saves the records needed to do so as level
 * data. Each core id can map to its block position (owners), to a position waiting for revival
 * (waiting) and to sorted chunk centres where flyers are held (held); only these three maps are
 * saved. active and activeRadius record which tickets were placed in the current session. After a
 * load, restore must run to place the tickets again; ensure keeps them in step with the configured
 * radius, and retire or validateLoaded remove them.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class CoreChunkResidency extends SavedData {
    public static final int RADIUS = 4;
    /**
     * Neither ticket type has a timeout, so each ticket stays until it is removed with the same
     * type, chunk, distance and core id.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("core_colony", UUID::compareTo);
    private static final TicketType<UUID> WAIT_TICKET = TicketType.create("core_colony_wait", UUID::compareTo);

    private final Map<UUID, BlockPos> owners = new HashMap<>();
    private final Set<UUID> active = new HashSet<>();
    /**
     * Holds the radius each active core's tickets were placed with; removal must use this value
     * rather than the current config, or part of the old square would keep its tickets.
     */
    private final Map<UUID, Integer> activeRadius = new HashMap<>();
    private final Map<UUID, BlockPos> waiting = new HashMap<>();
    private final Map<UUID, long[]> held = new HashMap<>();

    public static int radius() {
        return ColonyConfig.get(ColonyConfig.CORE_CHUNK_RADIUS);
    }

    /**
     * Loads or creates one instance per level under the key core_colony_chunks; the loader ignores
     * the registries.
     */
    public static CoreChunkResidency get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(CoreChunkResidency::new, (tag, registries) -> load(tag)),
                "core_colony_chunks");
    }

    public void ensure(ServerLevel level, CoreBlockEntity core) {
        UUID id = core.coreId();
        BlockPos old = owners.get(id);
        // A second core reporting an id that is already owned at another position is ignored, so
        // the first registered position keeps the tickets.
        if (old != null	&& !old.equals(core.getBlockPos())) {
            return;
        }
        if (old == null) {
            owners.put(id, core.getBlockPos().immutable());
            setDirty();
        }
        // A call here means the core is present, so any wait for revival under this id ends.
        if (!waiting.isEmpty()) stopWaiting(level, id);
        // The first call in a session for an id places tickets at the current radius; later calls
        // act only if the radius has changed.
        if (active.add(id)) {
            int radius = radius();
            activeRadius.put(id, radius);
            tickets(level, id, core.getBlockPos(), radius, true);
            return;
        }
        // The configured radius may have changed since the tickets were placed.
        Integer had = activeRadius.get(id);
        int radius = radius();
        // Example: with tickets placed at radius 4 (81 chunks) and the config now set to 2, all 81
        // tickets are removed and 25 are added.
        if (had != null	&& had != radius) {
            tickets(level, id, core.getBlockPos(), had, false);
            tickets(level, id, core.getBlockPos(), radius, true);
            activeRadius.put(id, radius);
        }
    }

    /**
     * active starts empty after a load, so each saved owner gets its square here, along with its
     * wait ticket and its held flyer centres.
     */
    public void restore(ServerLevel level) {
        owners.forEach((id, pos) -> {
            if (active.add(id)) {
                int radius = radius();
                activeRadius.put(id, radius);
                tickets(level, id, pos, radius, true);
            }
        });
        waiting.forEach((id, pos) -> level.getChunkSource()
                .addRegionTicket(WAIT_TICKET, new ChunkPos(pos), 2, id));
        held.forEach((id, centres) -> {
            // Held centres for ids that are no longer owned are skipped, though they stay in the
            // data.
            if (!owners.containsKey(id)) return;
            for (long centre : centres)
                keepFlyerTicking(level, new ChunkPos(centre));
        });
    }

    /**
     * Clears every record of the id: wait ticket, held centres and owner. The square's tickets are
     * removed only if they were placed this session, at the radius recorded for them.
     */
    public void retire(ServerLevel level, UUID id) {
        stopWaiting(level, id);
        ColonyChunkTickets.forget(id);
        if (held.remove(id) != null) setDirty();
        BlockPos pos = owners.remove(id);
        if (pos == null) return;
        if (active.remove(id)) tickets(level, id, pos,
                activeRadius.getOrDefault(id, radius()), false);
        activeRadius.remove(id);
        setDirty();
    }

    public void waitForRevival(ServerLevel level, UUID id, BlockPos pos) {
        // Repeated calls for an id that is already waiting do nothing, so a second position never
        // replaces the first.
        if (waiting.containsKey(id)) return;
        waiting.put(id, pos.immutable());
        level.getChunkSource().addRegionTicket(WAIT_TICKET, new ChunkPos(pos), 2, id);
        setDirty();
    }

    private void stopWaiting(ServerLevel level, UUID id) {
        BlockPos pos = waiting.remove(id);
        if (pos == null) return;
        level.getChunkSource().removeRegionTicket(
                WAIT_TICKET, new ChunkPos(pos), 2, id);
        setDirty();
    }

    public boolean waits(UUID id) {
        return waiting.containsKey(id);
    }

    void holdCentres(UUID id, LongOpenHashSet centres) {
        // Sorting makes the array independent of the set's iteration order, so an unchanged set
        // compares equal and does not mark the data dirty; an empty set removes the entry.
        long[] now = centres.toLongArray();
        Arrays.sort(now);
        long[] before = held.get(id);
        if (before != null && Arrays.equals(before, now)) return;
        if (now.length == 0) held.remove(id);
        else held.put(id, now);
        setDirty();
    }

    public long[] heldCentres(UUID id) {
        // Returns a copy, so callers cannot change the stored array; an id with nothing held gives
        // an empty array.
        return held.getOrDefault(id, new long[0]).clone();
    }

    public void validateLoaded(ServerLevel level) {
        // Iterates over copies because retire and stopWaiting remove entries from the live maps.
        // Entries in unloaded chunks are left alone, since their block cannot be checked; an owner
        // is kept only if a core with the same id stands at its position.
        for (var entry : Map.copyOf(owners).entrySet()) {
            if (!level.hasChunkAt(entry.getValue())) continue;
            if (level.getBlockEntity(entry.getValue()) instanceof CoreBlockEntity core
                    && core.coreId().equals(entry.getKey()))
                continue;
            retire(level, entry.getKey());
        }
        for (var entry : Map.copyOf(waiting).entrySet()) {
            if (!level.hasChunkAt(entry.getValue())) continue;
            // A wait is kept only while that core is present, carries the same id and reports its
            // colony over.
            if (level.getBlockEntity(entry.getValue()) instanceof CoreBlockEntity core
                    && core.coreId().equals(entry.getKey()) && core.colonyOver())
                continue;
            stopWaiting(level, entry.getKey());
        }
    }

    public boolean owns(UUID id) {
        return owners.containsKey(id);
    }

    public boolean any() {
        return !owners.isEmpty();
    }

    /**
     * These are timed tickets whose value is the chunk itself, so repeated calls for one chunk
     * share a single ticket, which lapses after 300 ticks unless it is renewed.
     */
    private static final TicketType<ChunkPos> UNIT_TICKET = TicketType.create(
            "core_colony_unit", Comparator.comparingLong(ChunkPos::toLong), 300);
    /**
     * Matches the 300-tick lifetime given to UNIT_TICKET.
     */
    public static final int UNIT_TICKET_TICKS = 300;

    public static void keepUnitTicking(ServerLevel level, BlockPos unit) {
        ChunkPos chunk = new ChunkPos(unit);
        level.getChunkSource().addRegionTicket(UNIT_TICKET, chunk, 2, chunk);
    }

    public static void keepFlyerTicking(ServerLevel level, BlockPos at) {
        keepFlyerTicking(level, new ChunkPos(at));
    }

    public static void keepFlyerTicking(ServerLevel level, ChunkPos chunk) {
        // Flyers get distance 3 instead of the 2 used for walking units, so their ticket reaches
        // one ring of chunks further.
        level.getChunkSource().addRegionTicket(UNIT_TICKET, chunk, 3, chunk);
    }

    public void keepTicking(ServerLevel level) {
        // Resets the level's empty-time count while any core or wait is recorded, so the level is
        // not treated as empty of players.
        if (!owners.isEmpty() || !waiting.isEmpty()) level.resetEmptyTime();
    }

    public static List<ChunkPos> chunks(BlockPos pos) {
        return chunks(pos, radius());
    }

    public static List<ChunkPos> chunks(BlockPos pos, int radius) {
        // Builds a square of (2r+1)² chunks centred on the chunk that holds pos; radius 4 gives 9
        // × 9 = 81. The returned list is unmodifiable.
        ArrayList<ChunkPos> result = new ArrayList<>((2 * radius + 1) * (2 * radius + 1));
        ChunkPos center = new ChunkPos(pos);
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                result.add(new ChunkPos(center.x + x, center.z + z));
        return List.copyOf(result);
    }

    private static void tickets(ServerLevel level, UUID id, BlockPos pos, int radius, boolean add) {
        for (ChunkPos chunk : chunks(pos, radius)) {
            // Each chunk gets its own ticket at distance 2 keyed by the core id, so cores whose
            // squares overlap hold separate tickets.
            if (add) level.getChunkSource().addRegionTicket(TICKET, chunk, 2, id);
            else level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, id);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only owners, waiting and held are written; the ticket state is rebuilt by restore.
        ListTag records = new ListTag();
        owners.forEach((id, pos) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putLong("pos", pos.asLong());
            records.add(entry);
        });
        tag.put("owners", records);

        ListTag waits = new ListTag();
        waiting.forEach((id, pos) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putLong("pos", pos.asLong());
            waits.add(entry);
        });
        tag.put("waiting", waits);

        ListTag holds = new ListTag();
        held.forEach((id, centres) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putLongArray("chunks", centres);
            holds.add(entry);
        });
        tag.put("held", holds);
        return tag;
    }

    public static CoreChunkResidency load(CompoundTag tag) {
        CoreChunkResidency data = new CoreChunkResidency();
        // Entries that lack an id or a long position are skipped rather than failing the load.
        for (Tag raw : tag.getList("owners", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.hasUUID("id") && entry.contains("pos", Tag.TAG_LONG))
                data.owners.put(entry.getUUID("id"), BlockPos.of(entry.getLong("pos")));
        }
        for (Tag raw : tag.getList("waiting", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.hasUUID("id") && entry.contains("pos", Tag.TAG_LONG))
                data.waiting.put(entry.getUUID("id"), BlockPos.of(entry.getLong("pos")));
        }
        for (Tag raw : tag.getList("held", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            // held arrays are read back as they were written, already sorted by holdCentres.
            if (entry.hasUUID("id")) data.held.put(entry.getUUID("id"), entry.getLongArray("chunks"));
        }
        return data;
    }
}
