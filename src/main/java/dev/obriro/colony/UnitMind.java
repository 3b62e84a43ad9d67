package dev.obriro.colony;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What one unit thinks it is doing right now.
 *
 * <p>{@link #think} records the current thought and its target; an unchanged thought keeps its original start time.
 * {@link #observe} watches the distance to the block the unit is heading for and notes when it last made progress,
 * and where it last stood, so {@link #stuck} and {@link #pinnedTicks} can tell a jammed unit from a walking one.
 */
public final class UnitMind {
    /**
     * Keyed weakly, so an entity no longer referenced elsewhere loses its mind without any
     * explicit removal.
     */
    private static final Map<Entity, UnitMind> MINDS = new WeakHashMap<>();
    /** Thoughts kept behind the current one. */
    private static final int HISTORY = 6;
    /** How long the distance to the goal may fail to improve before the unit counts as stuck (5 s). */
    public static final long STUCK_TICKS = 100;

    /** What a unit is doing now: {@code text} is the bubble line, {@code target} the block it is headed for, if any. */
    public record Thought(String text, @Nullable BlockPos target, long since) {
    }

    /** A standing situation: a blocker or a failure, with the tick it was noted. */
    public record Note(String text, long at) {
    }

    private final ArrayDeque<Thought> history = new ArrayDeque<>();
    private Thought current;
    private Note blocker;
    private Note failure;
    private BlockPos goal;
    private double bestDistance = Double.MAX_VALUE;
    private long progressAt;
    /** Where the unit last meaningfully stood. */
    private Vec3 anchor;
    private long anchorAt;
    /** The last tick the unit yielded to traffic ({@link #blocked} with a "Traffic:" reason); far in the past at first. */
    private long yieldingAt = Long.MIN_VALUE / 2;
    /** The last tick the unit counted as busy ({@link #worked}); far in the past at first. */
    private long workedAt = Long.MIN_VALUE / 2;

    /**
     * Ticks since the unit was last counted as busy ({@link #worked}); a very large value for a unit without a mind.
     */
    public static long sinceWorked(Entity unit) {
        UnitMind mind = MINDS.get(unit);
        // Half of Long.MAX_VALUE leaves room for callers to add to the result without overflowing.
        return mind == null ? Long.MAX_VALUE / 2 : unit.level().getGameTime() - mind.workedAt;
    }

    public static UnitMind of(Entity unit) {
        return MINDS.computeIfAbsent(unit, u -> new UnitMind());
    }

    /** The mind of {@code unit}, if one exists; never creates one. */
    @Nullable
    public static UnitMind peek(Entity unit) {
        return MINDS.get(unit);
    }

    /** Diagnostic tally of quick thought changes, keyed by unit kind and the plain texts of both thoughts. */
    public static final Map<String, Integer> FLIPS = new ConcurrentHashMap<>();
    /** A thought replaced within this many ticks counts as a flip. */
    private static final long FLIP_TICKS = 40;
    /** Distance within which a unit counts as having reached its target. */
    private static final double REACH = 4.5;

    /** Text with bracketed and parenthesised parts dropped and numbers blanked — lines that differ only by numbers are the same line. */
    private static String plain(String text) {
        // Order matters: brackets go first, then number runs become "#", then parentheses.
        // "Exploring chunk [3, -2]: sniffing around" becomes "Exploring chunk : sniffing around",
        // and "Waiting (12 ticks)" becomes "Waiting".
        return text.replaceAll("\\[.*?\\]", "").replaceAll("-?\\d+(, -?\\d+)*", "#").replaceAll("\\(.*?\\)", "").trim();
    }

    /** The short name of the unit's entity type. */
    private static String kind(Entity unit) {
        return unit.getType().toShortString();
    }

    /** Records the current thought.  An unchanged thought keeps its start time and only re-aims. */
    public static void think(Entity unit, String text, @Nullable BlockPos target) {
        UnitMind mind = of(unit);
        long now = unit.level().getGameTime();
        // Texts are compared exactly, so a thought whose embedded numbers change counts as a new
        // thought, gets a new start time and loses its blocker.
        if (mind.current != null && mind.current.text().equals(text)) {
            // The same thought keeps its blocker and its start time; only a changed target is taken over.
            if (target != null && !target.equals(mind.current.target())) {
                mind.current = new Thought(text, target.immutable(), mind.current.since());
            }
            return;
        }
        if (mind.current != null) {
            // Only a thought that lived under FLIP_TICKS counts as a flip.
            if (now - mind.current.since() < FLIP_TICKS) {
                FLIPS.merge(kind(unit) + ": " + plain(mind.current.text()) + " -> " + plain(text), 1, Integer::sum);
            }
            // Keep the old thought in the bounded history, newest first.
            mind.history.addFirst(mind.current);
            // Keeps at most HISTORY older thoughts, dropping the oldest.
            while (mind.history.size() > HISTORY) {
                mind.history.removeLast();
            }
        }
        mind.current = new Thought(text, target == null ? null : target.immutable(), now);
        // A new thought clears the blocker but leaves the last failure in place.
        mind.blocker = null;
    }

    /** Records that the current thought is blocked (e.g. "All inventories full") — shown beside the thought, never instead of it. */
    public static void blocked(Entity unit, String why) {
        UnitMind mind = of(unit);
        // A repeated blocker keeps the time it was first seen.
        if (mind.blocker == null || !mind.blocker.text().equals(why)) {
            mind.blocker = new Note(why, unit.level().getGameTime());
        }
        // Only reasons starting with exactly "Traffic:" mark the unit as yielding.
        if (why.startsWith("Traffic:")) {
            mind.yieldingAt = unit.level().getGameTime();
        }
    }

    /** Whether the unit yielded to traffic within the last 40 ticks. */
    public static boolean inTraffic(Entity unit, long now) {
        UnitMind mind = MINDS.get(unit);
        return mind != null && now - mind.yieldingAt <= 40;
    }

    /** Records that the last attempt at the current target failed; a newer failure replaces the older one. */
    public static void failed(Entity unit, String why) {
        of(unit).failure = new Note(why, unit.level().getGameTime());
    }

    /**
     * Feeds one tick's view of the unit: where it stands, the block it is heading for, and whether it is getting
     * closer to it.
     */
    public static void observe(Mob unit) {
        UnitMind mind = of(unit);
        long now = unit.level().getGameTime();
        // The anchor only ages while the unit wants to go somewhere; otherwise, or once it has moved away, it restarts.
        boolean wants = (mind.current != null && mind.current.target() != null)
                || !unit.getNavigation().isDone()
                || now - mind.yieldingAt <= 1;
        // Moving more than 2 blocks from the anchor (squared distance over 4) restarts it.
        if (!wants || mind.anchor == null || unit.position().distanceToSqr(mind.anchor) > 4.0) {
            mind.anchor = unit.position();
            mind.anchorAt = now;
        }
        // The thought's target counts only while it is out of reach; otherwise fall back to the navigator's target.
        BlockPos wanted = (mind.current != null && mind.current.target() != null && unit.distanceToSqr(Vec3.atCenterOf(mind.current.target())) > REACH * REACH)
                ? mind.current.target() : null;
        if (wanted == null && !unit.getNavigation().isDone()) {
            wanted = unit.getNavigation().getTargetPos();
        }
        if (wanted == null) {
            // Nothing to head for: reset the progress tracking.
            mind.goal = null;
            mind.bestDistance = Double.MAX_VALUE;
            mind.progressAt = now;
            return;
        }
        double distance = unit.distanceToSqr(Vec3.atCenterOf(wanted));
        if (!wanted.equals(mind.goal)) {
            // A new goal starts its own progress clock from its first measured distance.
            mind.goal = wanted.immutable();
            mind.bestDistance = distance;
            mind.progressAt = now;
        } else if (Math.sqrt(distance) < Math.sqrt(mind.bestDistance) - 1.0 || distance <= REACH * REACH) {
            mind.bestDistance = distance;
            mind.progressAt = now;
        }
    }

    /** The unit moved on its way: restart the progress clock and the anchor. */
    public static void steppedOnItsWay(Entity unit) {
        UnitMind mind = MINDS.get(unit);
        if (mind == null) {
            return;
        }
        long now = unit.level().getGameTime();
        mind.progressAt = now;
        mind.anchor = unit.position();
        mind.anchorAt = now;
        if (mind.goal != null) {
            mind.bestDistance = unit.distanceToSqr(Vec3.atCenterOf(mind.goal));
        }
    }

    /** The unit just acted productively: note the time and restart the progress clock and the anchor. */
    public static void worked(Entity unit) {
        UnitMind mind = MINDS.get(unit);
        if (mind == null) {
            return;
        }
        mind.workedAt = unit.level().getGameTime();
        mind.progressAt = unit.level().getGameTime();
        mind.anchor = unit.position();
        mind.anchorAt = mind.progressAt;
        if (mind.goal != null) {
            // Re-measure so progress is judged from where the unit stands now.
            mind.bestDistance = unit.distanceToSqr(Vec3.atCenterOf(mind.goal));
        }
    }

    @Nullable
    public Thought current() {
        return current;
    }

    /** Most recent first. */
    public List<Thought> history() {
        return new ArrayList<>(history);
    }

    @Nullable
    public Note blocker() {
        return blocker;
    }

    @Nullable
    public Note failure() {
        return failure;
    }

    /** The block this unit is currently heading for, if the last observation saw one. */
    @Nullable
    public BlockPos goal() {
        return goal;
    }

    /** Ticks since the unit last made progress toward {@link #goal} (0 with no goal in view). */
    public long stuckTicks(long now) {
        // Clamped at zero in case progressAt lies after now.
        return goal == null ? 0 : Math.max(0, now - progressAt);
    }

    /** Whether the unit has made no progress toward its goal for {@link #STUCK_TICKS}. */
    public boolean stuck(long now) {
        // True from STUCK_TICKS (100) ticks without progress onward.
        return stuckTicks(now) >= STUCK_TICKS;
    }

    /** Ticks the unit has stayed near the same spot. */
    public long pinnedTicks(long now) {
        return anchor == null ? 0 : Math.max(0, now - anchorAt);
    }
}
