package dev.obriro.colony;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

/** Short-lived memory of item source searches, keyed by search kind, wanted item and the unit's
 *  held items, so a repeated search can reuse a fresh answer instead of scanning again.
 *  Answers expire after {@link #TICKS}; stale ones are swept out when new answers are stored. */
public final class ColonySourceSearches {
    /** Ticks an answer stays fresh. */
    public static final long TICKS = 40;
    /** Distance from where a "none" answer was found within which it still counts. */
    private static final double NONE_RANGE = 4.0;
    /** How long a unit's own "nothing found" answer still counts, wherever it is asked. */
    public static final long OWN_NONE_TICKS = 600;

    /** Search kind + held items, not only the item: the answer can change with what the unit
     *  holds. */
    private record Key(String kind, Item item, Item mainHand, Item offHand) {}

    /**
     * A null pos means nothing was found; origin is where the unit stood when the answer was
     * stored, and at is that game time.
     */
    public record Found(BlockPos pos, BlockPos origin, boolean nothingSetAside, long at) {
        /** True while a remembered "none" speaks for this ask: the unit is close to where the
         *  answer was found, or the unit's own "none" answer is still fresh. */
        public boolean noneFor(Mob unit, Long ownNoneAt, long now) {
            // The time test also requires now >= ownNoneAt. With ownNoneAt 1000, the answer still
            // counts at 1599 but not at 1600.
            return pos == null && nothingSetAside && (origin.closerThan(unit.blockPosition(), NONE_RANGE)
                    || (ownNoneAt != null && now >= ownNoneAt && now - ownNoneAt < OWN_NONE_TICKS));
        }
    }

    private final Map<Key, Found> found = new HashMap<>();
    /** Game time of the last sweep of stale answers; sweeps run at most every ten freshness
     *  periods, or when time went backwards. */
    private long sweptAt = Long.MIN_VALUE;

    private static Key key(String kind, Mob unit, Item item) {
        return new Key(kind, item, unit.getMainHandItem().getItem(), unit.getOffhandItem().getItem());
    }

    /** The remembered answer for this exact ask while it is fresh enough, else null. */
    public Found get(String kind, Mob unit, Item item, long now) {
        Found result = found.get(key(kind, unit, item));
        // An answer stamped later than now is treated as stale. One stored at tick 100 is returned
        // through tick 139.
        return result != null && now >= result.at() && now - result.at() < TICKS ? result : null;
    }

    public void put(String kind, Mob unit, Item item, BlockPos pos, boolean nothingSetAside, long now) {
        // A sweep runs on the first store, after 400 ticks, or when time went backwards. Otherwise
        // stale answers stay in the map and get() only filters them out.
        if (sweptAt == Long.MIN_VALUE || now - sweptAt >= 10 * TICKS || now < sweptAt) {
            found.values().removeIf(f -> now < f.at() || now - f.at() >= TICKS);
            sweptAt = now;
        }
        // Storing an immutable copy keeps the answer from following a mutable position the caller
        // goes on changing.
        found.put(key(kind, unit, item),
                new Found(pos == null ? null : pos.immutable(), unit.blockPosition(), nothingSetAside, now));
    }
}
