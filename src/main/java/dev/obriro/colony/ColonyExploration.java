/*
 * Reserves frontier chunks next to the colony's claims for exploring workers, allowing at most
 * MAX_EXPEDITIONS at once, and remembers for a while the chunks marked unreachable. begin resumes
 * a worker's reservation or picks a new one, and renew keeps it alive. finish claims the chunk
 * through ColonyClaims, while abandon drops the reservation and can mark the chunk unreachable. A
 * reservation not renewed within RESERVATION_TICKS is pruned at the next begin. need reports which
 * explorable item an open item job wants but the resource survey has not found, caching the answer
 * for NEED_CHECK_TICKS ticks.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

/** Frontier chunk reservations and unreachable memory for expeditions. */
public final class ColonyExploration {
    public static final int SNIFF_TICKS = 100;
    static final int MAX_EXPEDITIONS = 2;

    private static final long RESERVATION_TICKS = 100L;
    private static final long UNREACHABLE_TICKS = 2_400L;
    private static final long NEED_CHECK_TICKS = 40L;

    /**
     * renewed is the game time of the last begin or renew; prune measures expiry from it.
     */
    private record Expedition(UUID worker, long renewed) {}

    /**
     * Keyed by ChunkPos.toLong(), the same key used by unreachableUntil.
     */
    private final Map<Long, Expedition> expeditions = new HashMap<>();
    /**
     * Maps a chunk key to the game time before which begin will not offer that chunk.
     */
    private final Map<Long, Long> unreachableUntil = new HashMap<>();
    private Item need;
    private long needChecked = Long.MIN_VALUE;

    public static boolean explorable(Item item) {
        return new ItemStack(item).is(ItemTags.LOGS)
                || item == Items.FLINT
                || item == Items.DIRT;
    }

    /** The explorable item an open job still needs but the survey has not found; cached for a short while. */
    public Item need(long gameTime, List<ColonyJob> queue, ColonyResourceSurvey survey,
            boolean noWood) {
        // Returns the cached answer, which may be null, inside the window. Time running backwards
        // forces a recompute.
        if (needChecked != Long.MIN_VALUE && gameTime - needChecked < NEED_CHECK_TICKS
                && gameTime >= needChecked) {
            return need;
        }
        needChecked = gameTime;
        need = null;
        // Until the survey finishes a full pass, no item counts as missing.
        if (!survey.completedPass()) return null;
        for (ColonyJob job : queue) {
            if (job.type() != ColonyJobType.ITEM || job.itemId() == null
                    || job.state().isTerminal() || job.outstandingCount() <= 0) continue;
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            if (!explorable(item)) continue;
            // && binds tighter than ||, so an item is needed when the survey has not seen it, or
            // when noWood is set and it is a log. The first such job in queue order wins.
            if (!seen(survey, item) || noWood
                    && new ItemStack(item).is(ItemTags.LOGS)) {
                need = item;
                break;
            }
        }
        return need;
    }

    private static boolean seen(ColonyResourceSurvey survey, Item item) {
        if (new ItemStack(item).is(ItemTags.LOGS)) {
            // Any log type seen satisfies a request for any log.
            return survey.any(candidate -> new ItemStack(candidate).is(ItemTags.LOGS));
        }
        return !survey.sources(item).isEmpty();
    }

    public ChunkPos begin(ServerLevel level, BlockPos core, ColonyClaims claims,
            UUID worker, BlockPos from) {
        long now = level.getGameTime();
        prune(now);
        // A worker that already holds a reservation gets the same chunk back, renewed, without a
        // new frontier check.
        for (Map.Entry<Long, Expedition> current : expeditions.entrySet()) {
            if (current.getValue().worker().equals(worker)) {
                current.setValue(new Expedition(worker, now));
                return new ChunkPos(current.getKey());
            }
        }
        if (expeditions.size() >= MAX_EXPEDITIONS) return null;
        ChunkPos homeChunk = new ChunkPos(core);
        ChunkPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (ChunkPos owned : claims.chunks()) {
            for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ChunkPos candidate = new ChunkPos(owned.x + step[0], owned.z + step[1]);
                long key = candidate.toLong();
                if (!claims.frontier(candidate) || expeditions.containsKey(key)
                        || unreachableUntil.getOrDefault(key, Long.MIN_VALUE) > now) {
                    continue;
                }
                BlockPos feet = candidate.getMiddleBlockPosition(core.getY());
                // Only chunks whose middle, at the core's height, is entity-ticking are
                // considered.
                if (!level.isPositionEntityTicking(feet)) continue;
                int dx = candidate.x - homeChunk.x;
                int dz = candidate.z - homeChunk.z;
                // The chunk distance from home is weighted by 100000, so nearness to the core
                // dominates. For example, one chunk out scores 100000 and two out scores 400000,
                // and the block distance from the worker mostly only breaks ties.
                double score = (dx * dx + dz * dz) * 100_000.0
                        + feet.distSqr(from.atY(core.getY()));
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        if (best != null) expeditions.put(best.toLong(), new Expedition(worker, now));
        return best;
    }

    public boolean renew(ColonyClaims claims, UUID worker, ChunkPos chunk, long now) {
        Expedition current = expeditions.get(chunk.toLong());
        if (current == null || !current.worker().equals(worker)
                || !claims.frontier(chunk)) return false;
        expeditions.put(chunk.toLong(), new Expedition(worker, now));
        return true;
    }

    public boolean finish(ColonyClaims claims, UUID worker, ChunkPos chunk) {
        Expedition current = expeditions.get(chunk.toLong());
        if (current == null || !current.worker().equals(worker)) return false;
        expeditions.remove(chunk.toLong());
        // Clears the need cache so the next call recomputes after the territory changes.
        needChecked = Long.MIN_VALUE;
        return claims.claim(chunk);
    }

    public void abandon(UUID worker, ChunkPos chunk, long now, boolean remember) {
        Expedition current = expeditions.get(chunk.toLong());
        if (current != null && current.worker().equals(worker)) {
            expeditions.remove(chunk.toLong());
        }
        // The unreachable mark is recorded even when this worker did not hold the reservation.
        if (remember) unreachableUntil.put(chunk.toLong(), now + UNREACHABLE_TICKS);
    }

    public int active() {
        return expeditions.size();
    }

    private void prune(long now) {
        // Also drops reservations stamped in the future, which happens when game time goes
        // backwards.
        expeditions.values().removeIf(reservation -> now - reservation.renewed()
                > RESERVATION_TICKS || now < reservation.renewed());
        unreachableUntil.values().removeIf(expires -> expires <= now);
    }
}
