/*
 * Keeps colony jobs keyed by id and drives them through claim, work, completion, failure, retry
 * and cancellation for actors. Most mutating calls bump a version counter, which invalidates both
 * the cached maintenance run and the actor-to-job index. The claim-order snapshot is cleared only
 * when jobs are added or pruned. Most actor operations first call maintain, which recovers expired
 * leases, releases extra claims held by one actor and recomputes which jobs wait on unfinished
 * dependencies. The openings counter rises whenever work may have become claimable. Saving writes
 * jobs in claim order, and loading re-adds each record and skips the ones that fail.
 */
package dev.obriro.colony.job;

import dev.obriro.colony.ColonyRequest;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the colony's job records and enforces actor-safe lifecycle operations.
 * Adding a job validates that its dependencies form no cycle.
 */
public final class ColonyJobQueue {
    /**
     * Key under which saveInto nests the queue and which loadOrMigrate looks for first.
     */
    public static final String NBT_KEY = "jobQueue";
    private static final int DATA_VERSION = 1;
    /**
     * Lower priority sortOrder wins, then the older createdAtTick, then idText for a deterministic
     * tie. A CRITICAL job created at tick 50 precedes a DEVELOPMENT job created at tick 10.
     */
    private static final Comparator<ColonyJob> CLAIM_ORDER = Comparator
            .comparingInt((ColonyJob job) -> job.priority().sortOrder())
            .thenComparingLong(ColonyJob::createdAtTick)
            .thenComparing(ColonyJob::idText);
    /**
     * Least recently updated first, which makes pruning drop the stalest terminal jobs first.
     */
    private static final Comparator<ColonyJob> TERMINAL_HISTORY_ORDER = Comparator
            .comparingLong(ColonyJob::updatedAtTick)
            .thenComparingLong(ColonyJob::createdAtTick)
            .thenComparing(job -> job.id().toString());

    /**
     * Insertion order makes the first duplicate-claim pass and the lease and dependency sweeps run
     * in add order.
     */
    private final Map<UUID, ColonyJob> jobs = new LinkedHashMap<>();
    private long version;
    /**
     * Both start at values that version and a real tick never match, so the first maintain always
     * runs.
     */
    private long maintainedVersion = -1L;
    private long maintainedTick = Long.MIN_VALUE;
    /**
     * -1 forces the first activeJobFor lookup to build the index.
     */
    private long indexVersion = -1L;
    @Nullable
    private List<ColonyJob> sorted;
    /**
     * Maps each actor to the first job in claim order that it holds.
     */
    private Map<ColonyActor, ColonyJob> activeIndex = Map.of();
    private long openings;

    private void changed() { version++; }

    /** Counts events that may have made work available to claim. */
    public long openings() { return openings; }

    public boolean add(ColonyJob job, long nowTick) {
        Objects.requireNonNull(job, "job");
        requireTick(nowTick);
        // A duplicate id is rejected without replacing the stored job.
        if (jobs.containsKey(job.id())) return false;
        // The job is inserted before the cycle check because hasCycle only follows ids present in
        // the map.
        jobs.put(job.id(), job);
        sorted = null;
        changed();
        openings++;
        // On a cycle the job is removed again and the exception propagates; version and openings
        // keep their increments.
        if (containsDependencyCycle()) {
            jobs.remove(job.id());
            sorted = null;
            throw new IllegalArgumentException("Adding job " + job.id() + " creates a dependency cycle");
        }
        // Recomputes blocked flags for every job, since the new job may depend on unfinished or
        // absent jobs.
        refreshDependencyStates(nowTick);
        return true;
    }

    public Optional<ColonyJob> get(UUID jobId) {
        return Optional.ofNullable(jobs.get(jobId));
    }

    public int size() {
        return jobs.size();
    }

    public List<ColonyJob> snapshot() {
        // Stream.toList yields an unmodifiable list, and callers share the cached instance until
        // it is cleared.
        if (sorted == null) {
            sorted = jobs.values().stream().sorted(CLAIM_ORDER).toList();
        }
        return sorted;
    }

    public List<UUID> blockingDependencies(UUID jobId) {
        ColonyJob job = jobs.get(jobId);
        if (job == null) return List.of();
        return job.dependencies().stream()
                .filter(dependencyId -> {
                    ColonyJob dependency = jobs.get(dependencyId);
                    // An id no longer in the queue counts as blocking, the same rule
                    // refreshDependencyStates uses. Output is sorted by id text so it is stable.
                    return dependency == null || dependency.state() != ColonyJobState.COMPLETED;
                })
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
    }

    /** Indexed lookup, rebuilt when the queue changed or the indexed job is no longer claimed by the actor. */
    public Optional<ColonyJob> activeJobFor(ColonyActor assignee) {
        Objects.requireNonNull(assignee, "assignee");
        if (indexVersion != version) rebuildActiveIndex();
        ColonyJob indexed = activeIndex.get(assignee);
        // The indexed job is checked again because its claim may have lapsed or moved without the
        // version changing.
        if (indexed != null && indexed.isClaimedBy(assignee)) return Optional.of(indexed);
        if (indexed == null) return Optional.empty();
        // A stale entry forces one rebuild even when the version matches, and the fresh result is
        // returned as is.
        rebuildActiveIndex();
        return Optional.ofNullable(activeIndex.get(assignee));
    }

    private void rebuildActiveIndex() {
        Map<ColonyActor, ColonyJob> index = new java.util.HashMap<>();
        for (ColonyJob job : snapshot()) {
            ColonyJobClaim claim = job.claim();
            // putIfAbsent over the claim-ordered snapshot means an actor holding several claims is
            // indexed to its first job in claim order.
            if (claim != null && job.isClaimedBy(claim.assignee())) index.putIfAbsent(claim.assignee(), job);
        }
        activeIndex = index;
        indexVersion = version;
    }

    public Optional<ColonyJob> activeJobFor(ColonyActor assignee, long nowTick) {
        requireTick(nowTick);
        // Maintenance runs first, so a lease that expired by nowTick is not reported as active.
        maintain(nowTick);
        return activeJobFor(assignee);
    }

    public Optional<ColonyJob> claimNext(ColonyActor assignee, long nowTick, long leaseTicks) {
        return claimNext(assignee, nowTick, leaseTicks, job -> true);
    }

    public Optional<ColonyJob> claimNext(
            ColonyActor assignee,
            long nowTick,
            long leaseTicks,
            Predicate<ColonyJob> capability
    ) {
        return claimNext(assignee, nowTick, leaseTicks, capability, null);
    }

    /** Preference orders jobs only within the same priority, before the default claim order. */
    public Optional<ColonyJob> claimNext(
            ColonyActor assignee,
            long nowTick,
            long leaseTicks,
            Predicate<ColonyJob> capability,
            @Nullable Comparator<ColonyJob> preference
    ) {
        Objects.requireNonNull(assignee, "assignee");
        Objects.requireNonNull(capability, "capability");
        validateLease(nowTick, leaseTicks);
        maintain(nowTick);
        // An actor gets at most one job here: one that already holds an active claim receives
        // nothing.
        if (activeJobFor(assignee).isPresent()) return Optional.empty();
        // Priority always dominates. Among two DEVELOPMENT jobs the preference picks first, and
        // CLAIM_ORDER breaks any remaining tie, but any CRITICAL job still beats both.
        Comparator<ColonyJob> order = preference == null
                ? CLAIM_ORDER
                : Comparator.comparingInt((ColonyJob job) -> job.priority().sortOrder())
                .thenComparing(preference)
                .thenComparing(CLAIM_ORDER);
        // Scans the live map rather than the snapshot, so each call sees current claimability.
        Optional<ColonyJob> selected = jobs.values().stream()
                .filter(job -> job.isClaimable(nowTick))
                .filter(capability)
                .min(order);
        selected.ifPresent(job -> {
            job.claim(assignee, nowTick, leaseTicks);
            // Bumping the version makes the next lookup rebuild the index with the new claim.
            changed();
        });
        return selected;
    }

    public boolean claim(UUID jobId, ColonyActor assignee, long nowTick, long leaseTicks) {
        Objects.requireNonNull(assignee, "assignee");
        validateLease(nowTick, leaseTicks);
        maintain(nowTick);
        // Applies the same one-active-job rule as claimNext; an unknown or unclaimable id also
        // yields false.
        if (activeJobFor(assignee).isPresent()) return false;
        ColonyJob job = jobs.get(jobId);
        if (job != null && job.isClaimable(nowTick)) {
            job.claim(assignee, nowTick, leaseTicks);
            changed();
            return true;
        }
        return false;
    }

    public boolean start(UUID jobId, ColonyActor assignee, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        // The version is bumped even when the id is unknown or start fails, so the next maintain
        // reruns.
        changed();
        return job != null && job.start(assignee, nowTick);
    }

    public boolean renewClaim(UUID jobId, ColonyActor assignee, long nowTick, long leaseTicks) {
        validateLease(nowTick, leaseTicks);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        // No changed() call, so a renewal alone leaves the maintenance cache and index version as
        // they were.
        return job != null && job.renew(assignee, nowTick, leaseTicks);
    }

    public boolean releaseClaim(UUID jobId, ColonyActor assignee, long nowTick, String reason) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        boolean released = job != null && job.release(assignee, nowTick, reason);
        changed();
        // A successful release counts as an opening and refreshes blocked flags.
        if (released) openings++;
        if (released) refreshDependencyStates(nowTick);
        return released;
    }

    /** Transfers a claim directly to another actor that holds no active job. */
    public boolean handoff(UUID jobId, ColonyActor from, ColonyActor to, long now, long lease) {
        validateLease(now, lease);
        maintain(now);
        ColonyJob job = jobs.get(jobId);
        // Self-handoff and a target that is already busy are rejected before job.handoff is
        // reached; && short-circuits in this order.
        boolean handed = !from.equals(to)
                && activeJobFor(to).isEmpty()
                && job != null
                && job.handoff(from, to, now, lease);
        changed();
        return handed;
    }

    public int recordPickup(UUID jobId, ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        changed();
        // Returns the amount the job reports, or 0 for an unknown id.
        return job == null ? 0 : job.recordPickup(assignee, amount, position, nowTick);
    }

    public int recoverStranded(UUID jobId, ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        changed();
        return job == null ? 0 : job.recoverStranded(assignee, amount, position, nowTick);
    }

    public int recordDelivery(UUID jobId, ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        int delivered = job == null ? 0 : job.recordDelivery(assignee, amount, position, nowTick);
        changed();
        // Blocked flags are refreshed only when a positive amount was recorded.
        if (delivered > 0) refreshDependencyStates(nowTick);
        return delivered;
    }

    public int advanceProgress(UUID jobId, ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        int advanced = job == null ? 0 : job.advance(assignee, amount, position, nowTick);
        changed();
        if (advanced > 0) refreshDependencyStates(nowTick);
        return advanced;
    }

    public int discardStranded(UUID jobId, int amount, @Nullable BlockPos lastKnownPosition, long nowTick, String reason) {
        // Unlike most operations this neither runs maintenance nor takes an actor.
        requireTick(nowTick);
        ColonyJob job = jobs.get(jobId);
        changed();
        return job == null ? 0 : job.discardStranded(amount, lastKnownPosition, nowTick, reason);
    }

    public boolean complete(UUID jobId, ColonyActor assignee, long nowTick) {
        requireTick(nowTick);
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        boolean completed = job != null && job.complete(assignee, nowTick);
        changed();
        if (completed) openings++;
        // Refreshing after completion lets jobs that list this one become unblocked, once its
        // state is COMPLETED.
        if (completed) refreshDependencyStates(nowTick);
        return completed;
    }

    public boolean fail(
            UUID jobId,
            ColonyActor assignee,
            long nowTick,
            long retryDelayTicks,
            String reason
    ) {
        requireTick(nowTick);
        // A zero delay is allowed; a negative one is rejected before any maintenance runs.
        if (retryDelayTicks < 0L) throw new IllegalArgumentException("retryDelayTicks cannot be negative");
        maintain(nowTick);
        ColonyJob job = jobs.get(jobId);
        boolean failed = job != null && job.fail(assignee, nowTick, retryDelayTicks, reason);
        changed();
        if (failed) openings++;
        if (failed) refreshDependencyStates(nowTick);
        return failed;
    }

    public boolean retryFailed(UUID jobId, long nowTick) {
        // Retry and cancel skip maintenance and take no actor.
        requireTick(nowTick);
        ColonyJob job = jobs.get(jobId);
        boolean retried = job != null && job.retry(nowTick);
        changed();
        if (retried) openings++;
        if (retried) refreshDependencyStates(nowTick);
        return retried;
    }

    public boolean cancel(UUID jobId, long nowTick, String reason) {
        requireTick(nowTick);
        ColonyJob job = jobs.get(jobId);
        boolean cancelled = job != null && job.cancel(nowTick, reason);
        changed();
        if (cancelled) openings++;
        if (cancelled) refreshDependencyStates(nowTick);
        return cancelled;
    }

    public int recoverExpiredClaims(long nowTick) {
        requireTick(nowTick);
        int recovered = 0;
        for (ColonyJob job : jobs.values()) {
            // Every job is asked to expire its lease. Three expired leases return 3, but the
            // version and openings each rise by one for the whole batch.
            if (job.expireLease(nowTick)) recovered++;
        }
        if (recovered > 0) {
            changed();
            openings++;
            refreshDependencyStates(nowTick);
        }
        return recovered;
    }

    /** Runs at most once per tick unless the queue has changed since the last run. */
    public void maintain(long nowTick) {
        // Two activeJobFor(actor, 200) calls with no change in between run maintenance once; any
        // version bump forces a rerun in the same tick.
        if (nowTick == maintainedTick && version == maintainedVersion) return;
        recoverExpiredClaims(nowTick);
        if (releaseDuplicateClaims(nowTick)) {
            changed();
            openings++;
        }
        // Runs unconditionally, because released claims can change states that dependency flags
        // depend on.
        refreshDependencyStates(nowTick);
        maintainedTick = nowTick;
        // Recorded after all steps, so the changes this run makes itself do not trigger an
        // immediate rerun.
        maintainedVersion = version;
    }

    /**
     * Removes the oldest terminal jobs that no retained job depends on, until at
     * most maxTerminalJobs terminal jobs remain or none is eligible.
     */
    public int pruneTerminalHistory(int maxTerminalJobs) {
        if (maxTerminalJobs < 0) throw new IllegalArgumentException("maxTerminalJobs cannot be negative");
        int terminalCount = 0;
        // For each job still present, counts how many jobs list it as a dependency, whether or not
        // those jobs are terminal.
        Map<UUID, Integer> dependentCounts = new java.util.HashMap<>();
        for (ColonyJob job : jobs.values()) {
            if (job.state().isTerminal()) terminalCount++;
            for (UUID dependencyId : job.dependencies()) {
                if (jobs.containsKey(dependencyId)) dependentCounts.merge(dependencyId, 1, Integer::sum);
            }
        }
        if (terminalCount <= maxTerminalJobs) return 0;

        PriorityQueue<ColonyJob> eligible = new PriorityQueue<>(TERMINAL_HISTORY_ORDER);
        for (ColonyJob job : jobs.values()) {
            // Only terminal jobs that nothing depends on are eligible, ordered by
            // TERMINAL_HISTORY_ORDER.
            if (job.state().isTerminal() && dependentCounts.getOrDefault(job.id(), 0) == 0) eligible.add(job);
        }

        int removed = 0;
        // Stops early once nothing is eligible, even if the terminal count still exceeds the
        // limit.
        while (terminalCount > maxTerminalJobs && !eligible.isEmpty()) {
            ColonyJob job = eligible.remove();
            jobs.remove(job.id());
            terminalCount--;
            removed++;
            for (UUID dependencyId : job.dependencies()) {
                ColonyJob dependency = jobs.get(dependencyId);
                if (dependency == null) continue;
                int remainingDependents = dependentCounts.merge(dependencyId, -1, Integer::sum);
                // Pruning works from leaf to root. If terminal A depends on terminal B, only A is
                // eligible at first. Removing A drops B's count to 0 and adds B.
                if (remainingDependents == 0 && dependency.state().isTerminal()) eligible.add(dependency);
            }
        }
        if (removed > 0) {
            // The snapshot is cleared because it would still list removed jobs.
            sorted = null;
            changed();
        }
        return removed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", DATA_VERSION);
        ListTag jobTags = new ListTag();
        // Claim order makes the saved list independent of insertion order.
        jobs.values().stream().sorted(CLAIM_ORDER).forEach(job -> jobTags.add(job.save()));
        tag.put("jobs", jobTags);
        return tag;
    }

    public void saveInto(CompoundTag parentTag) {
        Objects.requireNonNull(parentTag, "parentTag").put(NBT_KEY, save());
    }

    public static ColonyJobQueue load(CompoundTag tag, long nowTick) {
        Objects.requireNonNull(tag, "tag");
        requireTick(nowTick);
        ColonyJobQueue queue = new ColonyJobQueue();
        ListTag jobTags = tag.getList("jobs", Tag.TAG_COMPOUND);
        for (Tag rawJob : jobTags) {
            try {
                // A failed cast, a load failure or a cycle rejected by add skips only this record.
                // A repeated id is dropped because add returns false.
                ColonyJob job = ColonyJob.load((CompoundTag) rawJob);
                queue.add(job, nowTick);
            } catch (RuntimeException malformed) {
                // Skip a malformed record; the remaining ones still load.
            }
        }
        // Maintenance runs after every record is in, so expired leases and one actor's duplicate
        // persisted claims are resolved against the whole set.
        queue.maintain(nowTick);
        return queue;
    }

    public static ColonyJobQueue load(CompoundTag tag) {
        // Loading without a tick treats tick 0 as now.
        return load(tag, 0L);
    }

    /** Loads a saved queue, or migrates legacy wanted requests when none is present, skipping malformed records. */
    public static ColonyJobQueue loadOrMigrate(
            CompoundTag tag,
            ColonyActor legacyRequester,
            long migrationTick
    ) {
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(legacyRequester, "legacyRequester");
        requireTick(migrationTick);
        // Checks three layouts in turn: the queue nested under NBT_KEY, a bare queue tag with a
        // jobs list, and finally a legacy wanted list.
        if (tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            return load(tag.getCompound(NBT_KEY), migrationTick);
        }
        if (tag.contains("jobs", Tag.TAG_LIST)) return load(tag, migrationTick);

        ColonyJobQueue queue = new ColonyJobQueue();
        ListTag requests = tag.getList("wanted", Tag.TAG_COMPOUND);
        for (Tag rawRequest : requests) {
            try {
                ColonyRequest request = ColonyRequest.load((CompoundTag) rawRequest);
                queue.add(ColonyJob.fromLegacy(request, legacyRequester, migrationTick), migrationTick);
            } catch (RuntimeException malformed) {
                // Skip a malformed request; the remaining ones still migrate.
            }
        }
        // The migration path returns without calling maintain.
        return queue;
    }

    public static ColonyJobQueue migrateLegacy(
            Collection<ColonyRequest> requests,
            ColonyActor requester,
            long migrationTick
    ) {
        Objects.requireNonNull(requests, "requests");
        Objects.requireNonNull(requester, "requester");
        requireTick(migrationTick);
        ColonyJobQueue queue = new ColonyJobQueue();
        // There is no per-request catch here, so one failing request aborts the whole migration.
        for (ColonyRequest request : requests) {
            queue.add(ColonyJob.fromLegacy(request, requester, migrationTick), migrationTick);
        }
        return queue;
    }

    private void refreshDependencyStates(long nowTick) {
        for (ColonyJob job : jobs.values()) {
            // A dependency missing from the queue counts as blocking; a job with no dependencies
            // is unblocked.
            boolean blocked = job.dependencies().stream().anyMatch(dependencyId -> {
                ColonyJob dependency = jobs.get(dependencyId);
                return dependency == null || dependency.state() != ColonyJobState.COMPLETED;
            });
            job.setDependencyBlocked(blocked, nowTick);
        }
    }

    private boolean releaseDuplicateClaims(long nowTick) {
        HashSet<ColonyActor> seen = new HashSet<>();
        boolean duplicate = false;
        for (ColonyJob job : jobs.values()) {
            ColonyJobClaim claim = job.claim();
            // This cheap first pass only detects whether some actor appears twice, and stops at
            // the first repeat.
            if (claim != null && !seen.add(claim.assignee())) { duplicate = true; break; }
        }
        if (!duplicate) return false;
        HashSet<ColonyActor> assigned = new HashSet<>();
        // The second pass runs in claim order, so each actor keeps its first claim: of a CRITICAL
        // and a CONVENIENCE claim, the CONVENIENCE one is released.
        for (ColonyJob job : snapshot()) {
            ColonyJobClaim claim = job.claim();
            if (claim != null && !assigned.add(claim.assignee())) {
                job.release(claim.assignee(), nowTick, "Recovered duplicate persisted assignment");
            }
        }
        return true;
    }

    /**
     * Depth-first search with a visit map shared across all start ids, so each job is expanded
     * once.
     */
    private boolean containsDependencyCycle() {
        Map<UUID, Visit> visits = new HashMap<>();
        for (UUID jobId : jobs.keySet()) {
            if (hasCycle(jobId, visits)) return true;
        }
        return false;
    }

    private boolean hasCycle(UUID jobId, Map<UUID, Visit> visits) {
        Visit visit = visits.get(jobId);
        // Meeting an ACTIVE job means the path looped back. With A depending on B and B on A, A
        // and B become ACTIVE, and B's dependency A is ACTIVE, so the result is true.
        if (visit == Visit.ACTIVE) return true;
        if (visit == Visit.DONE) return false;
        ColonyJob job = jobs.get(jobId);
        if (job == null) return false;
        visits.put(jobId, Visit.ACTIVE);
        for (UUID dependency : job.dependencies()) {
            // Ids not in the queue are skipped; recursion depth equals the longest dependency
            // chain.
            if (jobs.containsKey(dependency) && hasCycle(dependency, visits)) return true;
        }
        visits.put(jobId, Visit.DONE);
        return false;
    }

    private static void validateLease(long nowTick, long leaseTicks) {
        requireTick(nowTick);
        if (leaseTicks < 1L) throw new IllegalArgumentException("leaseTicks must be positive");
    }

    private static void requireTick(long tick) {
        if (tick < 0L) throw new IllegalArgumentException("tick cannot be negative");
    }

    private enum Visit { ACTIVE, DONE }
}
