package dev.obriro.colony;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a unit's current errand so other orders don't interrupt it. The hold
 * ends when the unit hasn't reported work on it for a minute, when it has run
 * for five minutes, or when the unit has made no progress for a minute.
 */
public final class UnitAgenda {
    /** The longest an errand is held, in ticks (five minutes). */
    private static final long MAX_TICKS = 6000;
    /** No progress at all for this long (one minute) counts as stuck. */
    private static final long STUCK_TICKS = 1200;
    /** Without a work call-in for this long (one minute), the hold has lapsed. */
    private static final long LAPSE_TICKS = 1200;

    /** The errand being held, or null when nothing is held. */
    @Nullable
    private String errand;
    /** When this hold began. */
    private long since;
    /** The holder's last call-in from its work goal. */
    private long lastSeen;

    /** The errand currently held, or null. */
    @Nullable
    public String errand() {
        return errand;
    }

    /** When the hold began. */
    public long since() {
        return since;
    }

    /**
     * Is the unit busy with a different errand? A held errand that has lapsed,
     * run too long or got stuck is dropped instead, and a stuck one is reported
     * as failed.
     */
    public boolean busyWithOther(Mob unit, String work) {
        // With no hold, or with the same errand already held, the unit is never busy.
        if (errand == null || errand.equals(work)) return false;
        long now = unit.level().getGameTime();
        UnitMind mind = UnitMind.peek(unit);
        boolean stuck = mind != null && mind.stuckTicks(now) >= STUCK_TICKS;
        // lastSeen is set only by doing(). A hold lapses after more than 1200 ticks without a
        // call-in.
        if (now - lastSeen > LAPSE_TICKS || now - since > MAX_TICKS || stuck) {
            // Only report a stall once the errand has run for at least a second.
            if (stuck && now - since >= 20) {
                UnitMind.failed(unit, "Gave up its " + errand + " errand: no progress for a minute");
            }
            // With the hold dropped, the caller's errand can take over through doing().
            errand = null;
            return false;
        }
        return true;
    }

    /** The holder's call-in from its work goal. */
    public void doing(Mob unit, String work) {
        long now = unit.level().getGameTime();
        // A repeat call-in for the held errand keeps since, so MAX_TICKS counts from the first
        // call-in.
        if (!work.equals(errand)) {
            errand = work;
            since = now;
        }
        lastSeen = now;
    }

    /** Ends the hold only if it is this errand — a different hold stays. */
    public void finished(String work) {
        if (work.equals(errand)) errand = null;
    }

    /** Runs one errand under the hold: true when the step drove the unit this tick, which then holds it. */
    public boolean run(Mob unit, String work, BooleanSupplier step) {
        if (busyWithOther(unit, work)) {
            return false;
        }
        if (step.getAsBoolean()) {
            doing(unit, work);
            return true;
        }
        finished(work);
        return false;
    }
}
