package dev.obriro.colony;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

import net.minecraft.world.entity.Entity;

/**
 * Throttles repeated checks made during a unit's AI tick.
 *
 * Inside a unit's AI tick each kind of check (keyed by its class) runs at
 * most once every {@link #ASK_TICKS} ticks while its inputs stay the same;
 * outside one, checks always run.
 */
public final class ColonyJobAsks {
    /**
     * Example: a check run at tick 100 with an unchanged signature is refused until tick 120.
     */
    public static final long ASK_TICKS = 20;

    /**
     * Static: only one unit counts as running at a time.
     */
    private static Entity running;

    /**
     * Runs one AI tick for a single unit, marking that unit as the one
     * running so {@link #mayLook} throttles its checks.
     */
    public static void during(Entity unit, Runnable aiTick) {
        // Nested calls restore the outer unit afterwards, even when the tick throws.
        Entity outer = running;
        running = unit;
        try {
            aiTick.run();
        } finally {
            running = outer;
        }
    }

    /**
     * Keys are weakly held, so entities no longer referenced elsewhere drop out.
     */
    private final Map<Entity, Map<Class<?>, Ask>> asks = new WeakHashMap<>();

    /**
     * Whether this check may run now. Outside the unit's own AI tick it is
     * always allowed, as is a second run in the same tick. Otherwise, once it
     * has run it is refused for {@link #ASK_TICKS} ticks unless its signature
     * changes.
     *
     * @param signature the check's inputs; a change lets it run again at once
     */
    public boolean mayLook(Entity unit, Object test, long now, LongSupplier signature) {
        // Identity comparison: only the running unit is throttled.
        if (running != unit) return true;
        Ask ask = asks.computeIfAbsent(unit, ignored -> new HashMap<>())
                .computeIfAbsent(test.getClass(), ignored -> new Ask());
        if (ask.tick == now) {
            return true;
        }
        long current = signature.getAsLong();
        // If time went backwards (now < tick), the check runs.
        if (now >= ask.tick && now < ask.next && ask.signature == current) {
            return false;
        }
        ask.tick = now;
        ask.next = now + ASK_TICKS;
        ask.signature = current;
        return true;
    }

    /**
     * Forgets everything recorded for the unit, so its next checks run at once.
     */
    public void found(Entity unit) {
        asks.remove(unit);
    }

    private static final class Ask {
        /**
         * MIN_VALUE never equals a real tick, so the first ask always runs.
         */
        long tick = Long.MIN_VALUE;
        //no hold yet
        long next = Long.MIN_VALUE;
        long signature;
    }
}
