/*
 * Models one colony job: a target count of work requested by an actor, moved through pending,
 * blocked, claimed, in-progress and terminal states, with at most one leased claim naming the
 * assignee. Progress is split into completed, in-transit and stranded counts whose sum never
 * exceeds the target. When a claim ends early, carried items move to stranded so a later holder
 * can recover or discard them. Mutators that act for a claim holder check that the caller holds
 * the active claim and report refusal as false or 0 rather than throwing. Failures spend a retry
 * budget and can delay the next claim. The job round-trips through NBT, where load clamps counters
 * and repairs state and claim pairs that disagree.
 */
package dev.obriro.colony.job;

import dev.obriro.colony.ColonyRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ColonyJob {
    private static final int DATA_VERSION = 1;
    /**
     * Orders dependencies by their text form, so the saved list comes out in the same order
     * whatever order they were added in.
     */
    private static final Comparator<UUID> UUID_ORDER = Comparator.comparing(UUID::toString);

    private final UUID id;
    private final ColonyActor requester;
    private final ColonyJobType type;
    private final ResourceLocation targetId;
    private final ResourceLocation itemId;
    private final int targetCount;
    private final ColonyJobPriority priority;
    private final String description;
    private final Set<UUID> dependencies;
    private final @Nullable BlockPos source;
    private final @Nullable BlockPos destination;
    private final long createdAtTick;
    private final int maxRetries;

    private ColonyJobState state;
    private @Nullable ColonyJobClaim claim;
    /**
     * completedCount, inTransitCount and strandedCount together stay within targetCount; every
     * mutator below caps its change so that outstandingCount never goes negative.
     */
    private int completedCount;
    private int inTransitCount;
    private int strandedCount;
    private @Nullable BlockPos lastWorkPosition;
    private long updatedAtTick;
    /**
     * Earliest tick at which isClaimable can succeed; reset to 0 when the job finishes or runs out
     * of retries.
     */
    private long nextEligibleTick;
    private int retryCount;
    /**
     * Incremented on every successful claim and copied into the claim as its attempt number.
     */
    private int claimAttempts;
    private String lastFailure;
    /**
     * Lazily cached text of id; it is not saved and is rebuilt on first use after load.
     */
    private String idText;

    /**
     * Every new job starts PENDING with updatedAtTick equal to createdAtTick and an empty failure
     * message; the state fields are then overwritten directly by load.
     */
    private ColonyJob(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.requester = Objects.requireNonNull(builder.requester, "requester");
        this.type = Objects.requireNonNull(builder.type, "type");
        this.targetId = builder.targetId;
        this.itemId = builder.itemId;
        // A target of at least 1 keeps outstandingCount positive for a fresh job, so the first
        // pickup or advance can always be accepted.
        if (builder.targetCount < 1) {
            throw new IllegalArgumentException("targetCount must be positive");
        }
        this.targetCount = builder.targetCount;
        this.priority = Objects.requireNonNull(builder.priority, "priority");
        this.description = Objects.requireNonNull(builder.description, "description");
        // Own id is passed in so that a job listing itself as a dependency is rejected here.
        this.dependencies = orderedDependencies(builder.dependencies, id);
        this.source = immutable(builder.source);
        this.destination = immutable(builder.destination);
        if (builder.createdAtTick < 0L) {
            throw new IllegalArgumentException("createdAtTick cannot be negative");
        }
        this.createdAtTick = builder.createdAtTick;
        if (builder.maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries cannot be negative");
        }
        this.maxRetries = builder.maxRetries;
        this.state = ColonyJobState.PENDING;
        this.updatedAtTick = createdAtTick;
        this.lastFailure = "";
    }

    public static Builder builder(UUID id, ColonyActor requester, ColonyJobType type, int targetCount) {
        return new Builder(id, requester, type, targetCount);
    }

    public static ColonyJob fromLegacy(ColonyRequest request, ColonyActor requester, long createdAtTick) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(requester, "requester");
        // Name-based UUID so the same legacy request always maps to the same job id
        String seed = requester.id()
                + "|legacy-item|" + request.itemId()
                + "|" + request.targetCount()
                + "|" + request.priority()
                + "|" + request.reason();
        // nameUUIDFromBytes gives a type 3 (MD5-based) UUID, so any change to the seed text,
        // including its separators, would give every legacy request a new job id.
        UUID jobId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        // Legacy requests always become ITEM jobs, using the one item id for both targetId and
        // itemId and keeping the builder's default of 3 retries.
        return builder(jobId, requester, ColonyJobType.ITEM, request.targetCount())
                .targetId(request.itemId())
                .itemId(request.itemId())
                .priority(ColonyJobPriority.fromLegacy(request.priority()))
                .description(request.reason())
                .createdAtTick(createdAtTick)
                .build();
    }

    public UUID id() {
        return id;
    }

    String idText() {
        if (idText == null) {
            idText = id.toString();
        }
        return idText;
    }

    public ColonyActor requester() {
        return requester;
    }

    public ColonyJobType type() {
        return type;
    }

    public @Nullable ResourceLocation targetId() {
        return targetId;
    }

    public @Nullable ResourceLocation itemId() {
        return itemId;
    }

    public int targetCount() {
        return targetCount;
    }

    public ColonyJobPriority priority() {
        return priority;
    }

    public String description() {
        return description;
    }

    public Set<UUID> dependencies() {
        return dependencies;
    }

    public @Nullable BlockPos source() {
        return source;
    }

    public @Nullable BlockPos destination() {
        return destination;
    }

    public long createdAtTick() {
        return createdAtTick;
    }

    public ColonyJobState state() {
        return state;
    }

    public @Nullable ColonyJobClaim claim() {
        return claim;
    }

    public int completedCount() {
        return completedCount;
    }

    public int inTransitCount() {
        return inTransitCount;
    }

    public int strandedCount() {
        return strandedCount;
    }

    /**
     * Work still to be picked up or advanced: with target 10, completed 4, in transit 3 and
     * stranded 1 this returns 2. Stranded items are subtracted too, so new pickups cannot exceed
     * the target while stranded work is waiting to be recovered.
     */
    public int outstandingCount() {
        return targetCount - completedCount - inTransitCount - strandedCount;
    }

    public @Nullable BlockPos lastWorkPosition() {
        return lastWorkPosition;
    }

    public long updatedAtTick() {
        return updatedAtTick;
    }

    public long nextEligibleTick() {
        return nextEligibleTick;
    }

    public int retryCount() {
        return retryCount;
    }

    public int maxRetries() {
        return maxRetries;
    }

    public int claimAttempts() {
        return claimAttempts;
    }

    public String lastFailure() {
        return lastFailure;
    }

    /**
     * A BLOCKED job, a job still inside its retry delay, or any job holding a claim is not
     * claimable.
     */
    boolean isClaimable(long nowTick) {
        return state == ColonyJobState.PENDING && claim == null && nowTick >= nextEligibleTick;
    }

    /**
     * True only while the state also reports an active claim, not just when the claim names this
     * actor.
     */
    boolean isClaimedBy(ColonyActor actor) {
        return hasClaim(actor);
    }

    /**
     * Only switches between PENDING and BLOCKED; claimed and terminal jobs are left alone.
     * Math.max keeps an older nowTick from moving updatedAtTick backwards.
     */
    void setDependencyBlocked(boolean blocked, long nowTick) {
        if (state != ColonyJobState.PENDING && state != ColonyJobState.BLOCKED) {
            return;
        }
        ColonyJobState next = blocked ? ColonyJobState.BLOCKED : ColonyJobState.PENDING;
        if (state != next) {
            state = next;
            updatedAtTick = Math.max(updatedAtTick, nowTick);
        }
    }

    /**
     * Unlike the other transitions this throws on refusal, so callers are expected to check
     * isClaimable first. Claiming at tick 100 with a lease of 40 passes 140 as the claim's expiry,
     * and the attempt number is the incremented claimAttempts.
     */
    void claim(ColonyActor assignee, long nowTick, long leaseTicks) {
        if (!isClaimable(nowTick)) {
            throw new IllegalStateException("Job is not claimable");
        }
        if (leaseTicks < 1L) {
            throw new IllegalArgumentException("leaseTicks must be positive");
        }
        claimAttempts++;
        claim = new ColonyJobClaim(
                assignee, nowTick, ColonyJobClaim.saturatingAdd(nowTick, leaseTicks), claimAttempts);
        state = ColonyJobState.CLAIMED;
        updatedAtTick = nowTick;
    }

    /**
     * Returns false if the job is already IN_PROGRESS; recording work through touchWork makes the
     * same move without calling this.
     */
    boolean start(ColonyActor assignee, long nowTick) {
        if (!hasClaim(assignee) || state != ColonyJobState.CLAIMED) {
            return false;
        }
        state = ColonyJobState.IN_PROGRESS;
        updatedAtTick = nowTick;
        return true;
    }

    /**
     * An expired claim cannot be renewed even if expireLease has not yet run, so the holder has to
     * reclaim it.
     */
    boolean renew(ColonyActor assignee, long nowTick, long leaseTicks) {
        if (!hasClaim(assignee) || claim.isExpired(nowTick)) {
            return false;
        }
        claim = claim.renew(nowTick, leaseTicks);
        updatedAtTick = nowTick;
        return true;
    }

    /**
     * Returns the job to PENDING at once, without counting a retry or adding a delay, unlike fail.
     * A null or blank reason keeps the previous lastFailure.
     */
    boolean release(ColonyActor assignee, long nowTick, @Nullable String reason) {
        if (!hasClaim(assignee)) {
            return false;
        }
        strandCarriedWork();
        claim = null;
        state = ColonyJobState.PENDING;
        updatedAtTick = nowTick;
        if (reason != null && !reason.isBlank()) {
            lastFailure = reason;
        }
        return true;
    }

    /**
     * The state is kept and the new holder gets a fresh lease counted from now; claimAttempts is
     * not incremented.
     */
    boolean handoff(ColonyActor from, ColonyActor to, long now, long lease) {
        if (!hasClaim(from) || claim.isExpired(now) || state.isTerminal()) {
            return false;
        }
        // The new holder keeps the original attempt number
        claim = new ColonyJobClaim(
                to, now, ColonyJobClaim.saturatingAdd(now, lease), claim.attempt());
        updatedAtTick = now;
        return true;
    }

    /**
     * Counts as a failure with zero delay, so if retries remain the job becomes claimable again on
     * the same tick.
     */
    boolean expireLease(long nowTick) {
        if (claim == null || !claim.isExpired(nowTick)) {
            return false;
        }
        strandCarriedWork();
        claim = null;
        recordFailure(nowTick, 0L, "Claim lease expired");
        return true;
    }

    /**
     * Caps the pickup at outstandingCount: with target 10, completed 6 and 3 in transit, a pickup
     * of 5 accepts only 1. The caller should treat the returned value as what was actually taken.
     */
    int recordPickup(ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        if (!hasClaim(assignee) || amount < 1) {
            return 0;
        }
        int accepted = Math.min(amount, outstandingCount());
        if (accepted > 0) {
            inTransitCount += accepted;
            touchWork(position, nowTick);
        }
        return accepted;
    }

    /**
     * Moves stranded items back into transit; these do not count against outstandingCount because
     * they were already counted once.
     */
    int recoverStranded(ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        if (!hasClaim(assignee) || amount < 1) {
            return 0;
        }
        int recovered = Math.min(amount, strandedCount);
        if (recovered > 0) {
            strandedCount -= recovered;
            inTransitCount += recovered;
            touchWork(position, nowTick);
        }
        return recovered;
    }

    /**
     * Only items already in transit can be delivered; a delivery that brings completedCount up to
     * the target finishes the job and drops the claim.
     */
    int recordDelivery(ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        if (!hasClaim(assignee) || amount < 1) {
            return 0;
        }
        int delivered = Math.min(amount, inTransitCount);
        if (delivered > 0) {
            inTransitCount -= delivered;
            completedCount += delivered;
            touchWork(position, nowTick);
            finishIfSatisfied(nowTick);
        }
        return delivered;
    }

    /**
     * For work that carries nothing: it goes straight to completed, capped at outstandingCount
     * like a pickup.
     */
    int advance(ColonyActor assignee, int amount, @Nullable BlockPos position, long nowTick) {
        if (!hasClaim(assignee) || amount < 1) {
            return 0;
        }
        int advanced = Math.min(amount, outstandingCount());
        if (advanced > 0) {
            completedCount += advanced;
            touchWork(position, nowTick);
            finishIfSatisfied(nowTick);
        }
        return advanced;
    }

    /**
     * Needs no claim and never changes state; updatedAtTick is touched even when nothing was
     * stranded.
     */
    int discardStranded(int amount, @Nullable BlockPos position, long nowTick, @Nullable String reason) {
        if (amount < 1) {
            return 0;
        }
        int discarded = Math.min(amount, strandedCount);
        strandedCount -= discarded;
        touchPosition(position, nowTick);
        if (discarded > 0 && reason != null && !reason.isBlank()) {
            lastFailure = reason;
        }
        return discarded;
    }

    /**
     * Marks the whole target done whatever the counters say, discarding any in-transit or stranded
     * items.
     */
    boolean complete(ColonyActor assignee, long nowTick) {
        if (!hasClaim(assignee)) {
            return false;
        }
        completedCount = targetCount;
        inTransitCount = 0;
        strandedCount = 0;
        finish(nowTick);
        return true;
    }

    boolean fail(ColonyActor assignee, long nowTick, long retryDelayTicks, @Nullable String reason) {
        if (!hasClaim(assignee)) {
            return false;
        }
        strandCarriedWork();
        claim = null;
        recordFailure(nowTick, retryDelayTicks, reason);
        return true;
    }

    /**
     * retryCount is not reset, so once the budget is spent the next failure sends the job back to
     * FAILED at once.
     */
    boolean retry(long nowTick) {
        if (state != ColonyJobState.FAILED) {
            return false;
        }
        state = ColonyJobState.PENDING;
        nextEligibleTick = nowTick;
        updatedAtTick = nowTick;
        return true;
    }

    /**
     * Works from any non-terminal state; carried items become stranded and the counts are kept for
     * inspection.
     */
    boolean cancel(long nowTick, @Nullable String reason) {
        if (state.isTerminal()) {
            return false;
        }
        strandCarriedWork();
        claim = null;
        state = ColonyJobState.CANCELLED;
        updatedAtTick = nowTick;
        if (reason != null && !reason.isBlank()) {
            lastFailure = reason;
        }
        return true;
    }

    /**
     * Also requires a state with an active claim, so a leftover claim object never authorises its
     * assignee by itself.
     */
    private boolean hasClaim(ColonyActor assignee) {
        return claim != null && state.hasActiveClaim() && claim.belongsTo(assignee);
    }

    /**
     * The first recorded work promotes CLAIMED to IN_PROGRESS, so a holder need not call start.
     */
    private void touchWork(@Nullable BlockPos position, long nowTick) {
        if (state == ColonyJobState.CLAIMED) {
            state = ColonyJobState.IN_PROGRESS;
        }
        touchPosition(position, nowTick);
    }

    private void touchPosition(@Nullable BlockPos position, long nowTick) {
        if (position != null) {
            lastWorkPosition = position.immutable();
        }
        updatedAtTick = nowTick;
    }

    private void finishIfSatisfied(long nowTick) {
        if (completedCount >= targetCount) {
            finish(nowTick);
        }
    }

    /**
     * Clears the claim and the failure message and zeroes the carried and stranded counts.
     */
    private void finish(long nowTick) {
        completedCount = targetCount;
        inTransitCount = 0;
        strandedCount = 0;
        claim = null;
        state = ColonyJobState.COMPLETED;
        updatedAtTick = nowTick;
        nextEligibleTick = 0L;
        lastFailure = "";
    }

    /**
     * With maxRetries 3, failures one to three return the job to PENDING, and the fourth makes it
     * FAILED. A failure at tick 200 with a delay of 60 makes it eligible again at tick 260.
     */
    private void recordFailure(long nowTick, long retryDelayTicks, @Nullable String reason) {
        if (retryDelayTicks < 0L) {
            throw new IllegalArgumentException("retryDelayTicks cannot be negative");
        }
        retryCount++;
        lastFailure = reason == null ? "" : reason;
        updatedAtTick = nowTick;
        // Once the retry budget is used up the job stays failed until retried explicitly
        if (retryCount > maxRetries) {
            state = ColonyJobState.FAILED;
            nextEligibleTick = 0L;
        } else {
            state = ColonyJobState.PENDING;
            nextEligibleTick = ColonyJobClaim.saturatingAdd(nowTick, retryDelayTicks);
        }
    }

    // Items still being carried when a claim ends are counted as stranded
    private void strandCarriedWork() {
        strandedCount += inTransitCount;
        inTransitCount = 0;
    }

    /**
     * Nullable fields are left out of the tag when absent, and block positions are packed with
     * BlockPos.asLong.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", DATA_VERSION);
        tag.putUUID("id", id);
        tag.put("requester", requester.save());
        tag.putString("type", type.name());
        if (targetId != null) {
            tag.putString("targetId", targetId.toString());
        }
        if (itemId != null) {
            tag.putString("itemId", itemId.toString());
        }
        tag.putInt("targetCount", targetCount);
        tag.putString("priority", priority.name());
        tag.putString("description", description);
        // Each dependency is wrapped in its own compound under "id", which load reads back and
        // skips if absent.
        ListTag dependencyTags = new ListTag();
        for (UUID dependency : dependencies) {
            CompoundTag dependencyTag = new CompoundTag();
            dependencyTag.putUUID("id", dependency);
            dependencyTags.add(dependencyTag);
        }
        tag.put("dependencies", dependencyTags);
        if (source != null) {
            tag.putLong("source", source.asLong());
        }
        if (destination != null) {
            tag.putLong("destination", destination.asLong());
        }
        tag.putLong("createdAt", createdAtTick);
        tag.putInt("maxRetries", maxRetries);
        tag.putString("state", state.name());
        if (claim != null) {
            tag.put("claim", claim.save());
        }
        tag.putInt("completed", completedCount);
        tag.putInt("inTransit", inTransitCount);
        tag.putInt("stranded", strandedCount);
        if (lastWorkPosition != null) {
            tag.putLong("lastWorkPos", lastWorkPosition.asLong());
        }
        tag.putLong("updatedAt", updatedAtTick);
        tag.putLong("nextEligible", nextEligibleTick);
        tag.putInt("retryCount", retryCount);
        tag.putInt("claimAttempts", claimAttempts);
        tag.putString("lastFailure", lastFailure);
        return tag;
    }

    /**
     * Unknown type or priority names fall back to ITEM and DEVELOPMENT, and a stored target below
     * 1 is raised to 1. A missing job or requester UUID, or an unparsable resource id, throws and
     * fails the whole load.
     */
    public static ColonyJob load(CompoundTag tag) {
        if (!tag.hasUUID("id")) {
            throw new IllegalArgumentException("Colony job is missing its UUID");
        }
        ColonyJobType type = enumValue(ColonyJobType.class, tag.getString("type"), ColonyJobType.ITEM);
        ColonyJobPriority priority = enumValue(
                ColonyJobPriority.class, tag.getString("priority"), ColonyJobPriority.DEVELOPMENT);
        ResourceLocation targetId = optionalId(tag, "targetId");
        ResourceLocation itemId = optionalId(tag, "itemId");
        Builder builder = builder(tag.getUUID("id"), ColonyActor.load(tag.getCompound("requester")), type,
                Math.max(1, tag.getInt("targetCount")))
                .targetId(targetId)
                .itemId(itemId)
                .priority(priority)
                .description(tag.getString("description"))
                .createdAtTick(Math.max(0L, tag.getLong("createdAt")))
                .maxRetries(Math.max(0, tag.getInt("maxRetries")));
        // Entries without a UUID are skipped; a stored dependency equal to the job's own id makes
        // build throw.
        ListTag dependencies = tag.getList("dependencies", Tag.TAG_COMPOUND);
        for (Tag rawDependency : dependencies) {
            CompoundTag dependency = (CompoundTag) rawDependency;
            if (dependency.hasUUID("id")) {
                builder.dependsOn(dependency.getUUID("id"));
            }
        }
        if (tag.contains("source", Tag.TAG_LONG)) {
            builder.source(BlockPos.of(tag.getLong("source")));
        }
        if (tag.contains("destination", Tag.TAG_LONG)) {
            builder.destination(BlockPos.of(tag.getLong("destination")));
        }
        ColonyJob job = builder.build();
        // The counters are assigned after build because the constructor always starts a job as
        // PENDING with zeroed progress.
        job.state = enumValue(ColonyJobState.class, tag.getString("state"), ColonyJobState.PENDING);
        // Clamp the saved counters so they never exceed the target in total
        job.completedCount = Math.min(job.targetCount, Math.max(0, tag.getInt("completed")));
        // Each counter is capped by what is left of the target: saved values of completed 7, in
        // transit 5 and stranded 4 against a target of 10 load as 7, 3 and 0.
        int capacity = job.targetCount - job.completedCount;
        job.inTransitCount = Math.min(capacity, Math.max(0, tag.getInt("inTransit")));
        capacity -= job.inTransitCount;
        job.strandedCount = Math.min(capacity, Math.max(0, tag.getInt("stranded")));
        if (tag.contains("lastWorkPos", Tag.TAG_LONG)) {
            job.lastWorkPosition = BlockPos.of(tag.getLong("lastWorkPos"));
        }
        // Never earlier than the creation tick, even if the tag holds an older or missing value.
        job.updatedAtTick = Math.max(job.createdAtTick, tag.getLong("updatedAt"));
        job.nextEligibleTick = Math.max(0L, tag.getLong("nextEligible"));
        job.retryCount = Math.max(0, tag.getInt("retryCount"));
        job.claimAttempts = Math.max(0, tag.getInt("claimAttempts"));
        job.lastFailure = tag.getString("lastFailure");
        if (tag.contains("claim", Tag.TAG_COMPOUND)) {
            job.claim = ColonyJobClaim.load(tag.getCompound("claim"));
            // Keeps the next claim's attempt number above the one already stored in the loaded
            // claim.
            job.claimAttempts = Math.max(job.claimAttempts, job.claim.attempt());
        }
        // Must run after both the counters and the claim are restored, since it checks them
        // against the state.
        job.normalizeLoadedState();
        return job;
    }

    // Repairs state and claim combinations that do not fit together after loading
    private void normalizeLoadedState() {
        if (state == ColonyJobState.COMPLETED || completedCount >= targetCount) {
            completedCount = targetCount;
            inTransitCount = 0;
            strandedCount = 0;
            claim = null;
            state = ColonyJobState.COMPLETED;
            return;
        }
        if (state.isTerminal()) {
            if (inTransitCount > 0) {
                strandCarriedWork();
            }
            if (claim != null) {
                claim = null;
            }
            return;
        }
        if (state.hasActiveClaim() && claim == null) {
            state = ColonyJobState.PENDING;
        } else if (!state.hasActiveClaim() && claim != null) {
            strandCarriedWork();
            claim = null;
            state = ColonyJobState.PENDING;
        }
    }

    /**
     * An absent key gives null, but a present value that does not parse as a resource id throws
     * instead of being dropped.
     */
    private static @Nullable ResourceLocation optionalId(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_STRING)) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(key));
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource id in " + key + ": " + tag.getString(key));
        }
        return id;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Duplicates are already removed by the builder's set; the result is sorted by UUID_ORDER and
     * cannot be modified.
     */
    private static Set<UUID> orderedDependencies(Collection<UUID> dependencies, UUID ownId) {
        List<UUID> ordered = new ArrayList<>(dependencies);
        if (ordered.stream().anyMatch(ownId::equals)) {
            throw new IllegalArgumentException("A job cannot depend on itself");
        }
        ordered.sort(UUID_ORDER);
        return Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
    }

    /**
     * Copies mutable block positions so later changes by the caller cannot move a stored position.
     */
    private static @Nullable BlockPos immutable(@Nullable BlockPos pos) {
        return pos == null ? null : pos.immutable();
    }

    /**
     * Defaults are DEVELOPMENT priority, an empty description, creation tick 0 and 3 retries;
     * every check happens in build, not in the setters.
     */
    public static final class Builder {
        private final UUID id;
        private final ColonyActor requester;
        private final ColonyJobType type;
        private final int targetCount;
        private ResourceLocation targetId;
        private ResourceLocation itemId;
        private ColonyJobPriority priority = ColonyJobPriority.DEVELOPMENT;
        private String description = "";
        private final Set<UUID> dependencies = new LinkedHashSet<>();
        private BlockPos source;
        private BlockPos destination;
        private long createdAtTick;
        private int maxRetries = 3;

        private Builder(UUID id, ColonyActor requester, ColonyJobType type, int targetCount) {
            this.id = id;
            this.requester = requester;
            this.type = type;
            this.targetCount = targetCount;
        }

        public Builder targetId(@Nullable ResourceLocation targetId) {
            this.targetId = targetId;
            return this;
        }

        public Builder itemId(@Nullable ResourceLocation itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder priority(ColonyJobPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Adding the same id twice keeps one entry.
         */
        public Builder dependsOn(UUID jobId) {
            dependencies.add(Objects.requireNonNull(jobId, "jobId"));
            return this;
        }

        public Builder dependencies(Collection<UUID> jobIds) {
            dependencies.addAll(Objects.requireNonNull(jobIds, "jobIds"));
            return this;
        }

        public Builder source(@Nullable BlockPos source) {
            this.source = ColonyJob.immutable(source);
            return this;
        }

        public Builder destination(@Nullable BlockPos destination) {
            this.destination = ColonyJob.immutable(destination);
            return this;
        }

        public Builder createdAtTick(long createdAtTick) {
            this.createdAtTick = createdAtTick;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * May throw IllegalArgumentException or NullPointerException from the constructor's
         * checks.
         */
        public ColonyJob build() {
            return new ColonyJob(this);
        }
    }
}
