/*
 * Tracks which road blocks a colony owns and how often positions are walked over, keyed by block
 * position with a last-used tick and a use count. Traffic on unowned positions is held as
 * candidate traffic, capped in size and pruned once idle for the inactivity window. Placing a road
 * at such a position promotes its still-fresh count into ownership. Owned segments idle past the
 * same window are reported oldest first so callers can remove them, and state is saved to and
 * restored from NBT lists sorted by position.
 */
package dev.obriro.colony;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Core-owned road segment ownership and traffic tracking. */
public final class ColonyRoadNetwork {
	/**
	 * 120,000 ticks without traffic marks an owned segment stale and drops a candidate entry.
	 */
	public static final long INACTIVITY_TICKS = 120_000L;
	public static final long TRAFFIC_RETENTION_TICKS = INACTIVITY_TICKS;
	public static final int MAX_TRAFFIC_CANDIDATES = 4096;

	private static final int DATA_VERSION = 1;
	/**
	 * Idle candidates are swept at most once per 1,200 ticks unless a load forces a sweep.
	 */
	private static final long TRAFFIC_PRUNE_INTERVAL_TICKS = 1_200L;
	private static final Comparator<BlockPos> POSITION_ORDER = Comparator.<BlockPos>comparingInt(Vec3i::getX)
		.thenComparingInt(Vec3i::getY).thenComparingInt(Vec3i::getZ);
	/**
	 * Eviction order for the capped candidate map: least recent use first, then lower count, then
	 * position so ties always resolve the same way.
	 */
	private static final Comparator<Map.Entry<BlockPos, Usage>> OLDEST_TRAFFIC_FIRST =
		Comparator.<Map.Entry<BlockPos, Usage>>comparingLong(entry -> entry.getValue().lastUsedTick())
			.thenComparingInt(entry -> entry.getValue().count())
			.thenComparing(Map.Entry::getKey, POSITION_ORDER);

	private final Map<BlockPos, Usage> owned = new HashMap<>();
	private final Map<BlockPos, Usage> candidateTraffic = new HashMap<>();
	/**
	 * -1 means no sweep has run yet, so the first traffic or placement call sweeps at once.
	 */
	private long lastTrafficPruneTick = -1L;

	/**
	 * Claims a placed road block. Existing usage is preserved; candidate traffic is promoted only while its
	 * retention window is still fresh.
	 */
	public boolean registerPlaced(BlockPos pos, long now) {
		BlockPos key = immutablePosition(pos);
		long tick = validTick(now);
		pruneCandidateTraffic(tick, false);
		Usage previous = owned.get(key);
		Usage candidate = candidateTraffic.remove(key);
		boolean removedCandidate = candidate != null;
		// A candidate idle for the whole window is still removed from the candidate map, but its
		// count is not carried over.
		if (candidate != null && elapsedAtLeast(tick, candidate.lastUsedTick(), INACTIVITY_TICKS)) candidate = null;
		// Merging keeps the larger tick and the larger count rather than adding; a candidate with
		// count 5 last used at 100, placed at 200, gives owned usage (200, 5).
		Usage next = mergeUsage(new Usage(tick, 0), previous);
		next = mergeUsage(next, candidate);
		owned.put(key, next);
		// Reports a change when a candidate entry was consumed or the stored usage differs from
		// before.
		return removedCandidate || !next.equals(previous);
	}

	/** Counts traffic over any position; unowned positions are tracked as candidate traffic. */
	public int recordTraffic(BlockPos pos, long now) {
		BlockPos key = immutablePosition(pos);
		long tick = validTick(now);
		pruneCandidateTraffic(tick, false);
		Map<BlockPos, Usage> target = owned.containsKey(key) ? owned : candidateTraffic;
		Usage previous = target.get(key);
		// A stale candidate restarts at a count of 1 instead of continuing its old total.
		if (target == candidateTraffic && previous != null
			&& elapsedAtLeast(tick, previous.lastUsedTick(), INACTIVITY_TICKS)) previous = null;
		int count = previous == null ? 1 : incrementWithoutOverflow(previous.count());
		// Taking the max keeps lastUsed from moving backward when an earlier tick is passed.
		long lastUsed = previous == null ? tick : Math.max(tick, previous.lastUsedTick());
		target.put(key, new Usage(lastUsed, count));
		if (target == candidateTraffic) trimCandidateTraffic();
		// Trimming can evict the entry just written when it ranks oldest, and 0 is then returned.
		Usage retained = target.get(key);
		return retained == null ? 0 : retained.count();
	}

	public List<BlockPos> staleSegments(long now, int limit) {
		if (limit <= 0) return List.of();
		long tick = validTick(now);
		// Ties on last use fall back to position order, so results do not depend on map iteration.
		return owned.entrySet().stream()
			.filter(entry -> elapsedAtLeast(tick, entry.getValue().lastUsedTick(), INACTIVITY_TICKS))
			.sorted(Comparator.<Map.Entry<BlockPos, Usage>>comparingLong(entry -> entry.getValue().lastUsedTick())
				.thenComparing(Map.Entry::getKey, POSITION_ORDER))
			.limit(limit).map(Map.Entry::getKey).toList();
	}

	public boolean removeSegment(BlockPos pos) {
		BlockPos key = immutablePosition(pos);
		boolean removed = owned.remove(key) != null;
		// The candidate removal sits on the left of the or so it always runs, clearing the
		// position from both maps.
		return candidateTraffic.remove(key) != null || removed;
	}

	public List<BlockPos> ownedSegments() { return owned.keySet().stream().sorted(POSITION_ORDER).toList(); }
	public boolean owns(BlockPos pos) { return owned.containsKey(Objects.requireNonNull(pos, "pos")); }

	public int trafficCount(BlockPos pos) {
		Usage usage = usageAt(pos);
		return usage == null ? 0 : usage.count();
	}

	public OptionalLong lastUsedTick(BlockPos pos) {
		Usage usage = usageAt(pos);
		return usage == null ? OptionalLong.empty() : OptionalLong.of(usage.lastUsedTick());
	}

	public List<TrafficCandidate> trafficCandidates(long now, int minimumTraffic, int limit) {
		if (limit <= 0) return List.of();
		long tick = validTick(now);
		// Thresholds below 1 are raised to 1, so a zero count never qualifies.
		int threshold = Math.max(1, minimumTraffic);
		return candidateTraffic.entrySet().stream()
			.filter(entry -> entry.getValue().count() >= threshold)
			.filter(entry -> !elapsedAtLeast(tick, entry.getValue().lastUsedTick(), INACTIVITY_TICKS))
			.sorted(Comparator.<Map.Entry<BlockPos, Usage>>comparingInt(entry -> entry.getValue().count()).reversed()
				.thenComparing(Comparator.<Map.Entry<BlockPos, Usage>>comparingLong(entry -> entry.getValue().lastUsedTick())
					.reversed())
				.thenComparing(Map.Entry::getKey, POSITION_ORDER))
			.limit(limit)
			.map(entry -> new TrafficCandidate(entry.getKey(), entry.getValue().count(), entry.getValue().lastUsedTick()))
			.toList();
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("version", DATA_VERSION);
		// Entries are written in position order so the saved output does not depend on map
		// iteration order.
		tag.put("segments", saveUsage(owned));
		tag.put("traffic", saveUsage(candidateTraffic));
		return tag;
	}

	public static ColonyRoadNetwork load(CompoundTag tag) {
		Objects.requireNonNull(tag, "tag");
		ColonyRoadNetwork result = new ColonyRoadNetwork();
		for (Tag raw : tag.getList("segments", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries without a long pos are skipped; duplicate positions merge by keeping the
			// larger tick and count.
			if (!entry.contains("pos", Tag.TAG_LONG)) continue;
			BlockPos pos = BlockPos.of(entry.getLong("pos"));
			result.owned.merge(pos, loadUsage(entry), ColonyRoadNetwork::mergeUsage);
		}
		for (Tag raw : tag.getList("traffic", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) raw;
			if (!entry.contains("pos", Tag.TAG_LONG)) continue;
			BlockPos pos = BlockPos.of(entry.getLong("pos"));
			Usage usage = loadUsage(entry);
			// Zero-count traffic and positions already owned are dropped, since ownership takes
			// precedence over candidacy.
			if (usage.count() == 0 || result.owned.containsKey(pos)) continue;
			result.candidateTraffic.merge(pos, usage, ColonyRoadNetwork::mergeUsage);
			// Trimming after every insert keeps the map within MAX_TRAFFIC_CANDIDATES during
			// loading.
			result.trimCandidateTraffic();
		}
		return result;
	}

	public static ColonyRoadNetwork load(CompoundTag tag, long now) {
		ColonyRoadNetwork result = load(tag);
		// Forcing the sweep bypasses the interval so saved traffic that is already stale is
		// dropped right after loading.
		result.pruneCandidateTraffic(validTick(now), true);
		return result;
	}

	private Usage usageAt(BlockPos pos) {
		Objects.requireNonNull(pos, "pos");
		Usage usage = owned.get(pos);
		return usage != null ? usage : candidateTraffic.get(pos);
	}

	private void pruneCandidateTraffic(long now, boolean force) {
		// Skips the sweep when the last one ran under 1,200 ticks ago; if now is earlier than the
		// last sweep tick, the sweep runs anyway.
		if (!force && lastTrafficPruneTick >= 0
			&& now >= lastTrafficPruneTick && now - lastTrafficPruneTick < TRAFFIC_PRUNE_INTERVAL_TICKS) return;
		candidateTraffic.entrySet().removeIf(entry ->
			elapsedAtLeast(now, entry.getValue().lastUsedTick(), INACTIVITY_TICKS));
		lastTrafficPruneTick = now;
	}

	private void trimCandidateTraffic() {
		while (candidateTraffic.size() > MAX_TRAFFIC_CANDIDATES) {
			BlockPos oldest = candidateTraffic.entrySet().stream().min(OLDEST_TRAFFIC_FIRST).orElseThrow().getKey();
			candidateTraffic.remove(oldest);
		}
	}

	private static ListTag saveUsage(Map<BlockPos, Usage> source) {
		ListTag list = new ListTag();
		source.entrySet().stream().sorted(Map.Entry.comparingByKey(POSITION_ORDER)).forEach(entry -> {
			CompoundTag value = new CompoundTag();
			value.putLong("pos", entry.getKey().asLong());
			value.putLong("lastUsed", entry.getValue().lastUsedTick());
			value.putInt("count", entry.getValue().count());
			list.add(value);
		});
		return list;
	}

	private static Usage loadUsage(CompoundTag tag) {
		// Missing fields read as 0, and negative ticks and counts are clamped to 0.
		return new Usage(validTick(tag.getLong("lastUsed")), Math.max(0, tag.getInt("count")));
	}

	private static Usage mergeUsage(Usage first, Usage second) {
		return second == null ? first : new Usage(Math.max(first.lastUsedTick(), second.lastUsedTick()),
			Math.max(first.count(), second.count()));
	}

	private static BlockPos immutablePosition(BlockPos pos) { return Objects.requireNonNull(pos, "pos").immutable(); }
	private static long validTick(long tick) { return Math.max(0L, tick); }

	private static boolean elapsedAtLeast(long now, long then, long duration) {
		// A then later than now never counts as elapsed, so timestamps ahead of the clock are
		// kept.
		return now >= then && now - then >= duration;
	}

	private static int incrementWithoutOverflow(int count) {
		// Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
		return count == Integer.MAX_VALUE ? Integer.MAX_VALUE : count + 1;
	}

	private record Usage(long lastUsedTick, int count) {}

	/** Read-only snapshot of unowned candidate traffic at a position. */
	public record TrafficCandidate(BlockPos pos, int count, long lastUsedTick) {
		/**
		 * Rejects counts below 1 and negative ticks, and converts the position to its immutable
		 * form.
		 */
		public TrafficCandidate {
			pos = immutablePosition(pos);
			if (count < 1 || lastUsedTick < 0) {
				throw new IllegalArgumentException("Traffic candidates require a positive count and valid timestamp");
			}
		}
	}
}
