/*
 * Immutable record of which actor holds a job, when the claim began, the tick its lease runs to,
 * and which attempt this is. Renewal returns a new instance, and save and load round-trip the four
 * fields through NBT.
 */
package dev.obriro.colony.job;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/**
 * Current assignment plus its heartbeat lease. Construction refuses a missing
 * assignee, non-positive attempts and a lease that ends before the claim began.
 */
public record ColonyJobClaim(
        ColonyActor assignee,
        long claimedAtTick,
        long leaseUntilTick,
        int attempt
) {
    public ColonyJobClaim {
        assignee = Objects.requireNonNull(assignee, "assignee");
        if (claimedAtTick < 0L || leaseUntilTick < claimedAtTick) throw new IllegalArgumentException("Invalid claim lease interval");
        if (attempt < 1) throw new IllegalArgumentException("attempt must be positive");
    }

    /**
     * The bound is inclusive: a lease ending at tick 100 already counts as expired at tick 100.
     */
    public boolean isExpired(long nowTick) {
        return nowTick >= leaseUntilTick;
    }

    public boolean belongsTo(ColonyActor actor) {
        return assignee.equals(actor);
    }

    public ColonyJobClaim renew(long nowTick, long leaseTicks) {
        if (leaseTicks < 1L) throw new IllegalArgumentException("leaseTicks must be positive");
        // Renewal never shortens the lease. With leaseUntil 500, now 100 and lease 200 the result
        // stays 500. saturatingAdd pins a huge now plus lease at Long.MAX_VALUE instead of letting
        // it wrap negative.
        long renewedUntil = Math.max(leaseUntilTick, saturatingAdd(nowTick, leaseTicks));
        return new ColonyJobClaim(
                assignee,
                claimedAtTick,
                renewedUntil,
                attempt
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("assignee", assignee.save());
        tag.putLong("claimedAt", claimedAtTick);
        tag.putLong("leaseUntil", leaseUntilTick);
        tag.putInt("attempt", attempt);
        return tag;
    }

    public static ColonyJobClaim load(CompoundTag tag) {
        // Clamps the stored values so the constructor checks pass: a negative claimedAt becomes 0,
        // a leaseUntil before it becomes claimedAt, and an attempt below 1 becomes 1.
        long claimedAt = Math.max(0L, tag.getLong("claimedAt"));
        return new ColonyJobClaim(
                ColonyActor.load(tag.getCompound("assignee")),
                claimedAt,
                Math.max(claimedAt, tag.getLong("leaseUntil")),
                Math.max(1, tag.getInt("attempt")));
    }

    /**
     * Caps only positive overflow; a zero or negative right is added unchanged.
     */
    static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }
}
