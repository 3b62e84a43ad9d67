package dev.obriro.colony;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One-lane right of way. A unit that has reserved a single-block-wide run of
 * its planned path is that run's only user until it clears it; other linked
 * units wait at the entry, ask the holder or occupant to make room, and after
 * running out of patience go through anyway for a short while.
 */
public final class CoreNarrowPassage {
    /** Reserved one-lane runs per level. */
    private static final Map<Level, List<Passage>> PASSAGES = new WeakHashMap<>();
    /** Units currently standing aside at a passage. */
    private record Waiting(Path path, long since) {}
    /**
     * Keyed weakly by unit, so entries for units that are gone drop out without explicit removal.
     */
    private static final Map<Mob, Waiting> WAITING = new WeakHashMap<>();

    /**
     * Per-unit wait streak: firstWait starts the streak, lastWait is the latest tick spent
     * waiting, and goThroughUntil ends the window in which passage checks are skipped.
     */
    private static final class Patience {
        long firstWait;
        long lastWait;
        long goThroughUntil;
    }
    private static final Map<Mob, Patience> PATIENCE = new WeakHashMap<>();
    /**
     * At 20 ticks per second this is 30 s of waiting, then 10 s of going through; the lookahead
     * scan is reused for 1 s.
     */
    private static final long PATIENCE_TICKS = 600;
    private static final long GO_THROUGH_TICKS = 200;
    private static final long AHEAD_REFRESH_TICKS = 20;

    /**
     * interior holds the narrow nodes; cells adds the node before the entry and the first node
     * after the exit, the shoulders.
     */
    private static final class Passage {
        final WeakReference<Mob> owner;
        final Set<BlockPos> interior;
        final Set<BlockPos> cells;
        Vec3 progress;
        long expires;

        Passage(Mob owner, Set<BlockPos> interior, Set<BlockPos> cells, long now) {
            this.owner = new WeakReference<>(owner);
            this.interior = Set.copyOf(interior);
            this.cells = Set.copyOf(cells);
            this.progress = owner.position();
            this.expires = now + 160;
        }

        boolean occupiedBy(Mob other) {
            // Only the interior counts here, so a unit standing on a shoulder does not occupy the
            // run.
            return interior.stream().anyMatch(pos -> other.getBoundingBox().intersects(new AABB(pos)));
        }

        /** A unit standing in the run may move on if its next node takes it further
         * away from the run's owner than it is now. */
        boolean permitsWithdrawal(Mob holder, BlockPos nextNode) {
            Mob occupant = owner.get();
            // The 0.25 margin is in squared distance, so the next node must be clearly farther
            // from the owner.
            return occupant != null
                    && cells.stream().anyMatch(cell -> holder.getBoundingBox().intersects(new AABB(cell)))
                    && occupant.distanceToSqr(Vec3.atBottomCenterOf(nextNode))
                            > occupant.distanceToSqr(holder) + 0.25;
        }
    }

    private CoreNarrowPassage() {}

    private static List<Passage> active(Level level) {
        // Every lookup prunes stale reservations first, so callers only ever see live ones.
        List<Passage> list = PASSAGES.computeIfAbsent(level, ignored -> new ArrayList<>());
        long now = level.getGameTime();
        list.removeIf(p -> {
            Mob owner = p.owner.get();
            // A unit with a target gives up its reservation, matching mayAdvance, which lets such
            // units move freely.
            if (owner == null || !owner.isAlive() || owner.isRemoved() || owner.getTarget() != null) {
                return true;
            }
            // Still advancing -> extend.
            if (owner.position().distanceToSqr(p.progress) >= 0.25 * 0.25) {
                p.progress = owner.position();
                p.expires = now + 160;
            }
            // A run is released on timeout, or once the owner has stopped navigating and is not
            // standing in the interior.
            return now >= p.expires
                    || (owner.getNavigation().isDone() && !p.occupiedBy(owner));
        });
        return list;
    }

    /**
     * The candidate is passed as the holder and pos as its next node, so a unit leaving a run may
     * step onto that run's cells.
     */
    public static boolean available(Mob candidate, BlockPos pos) {
        return active(candidate.level()).stream().noneMatch(p ->
            p.owner.get() != candidate && p.cells.contains(pos)
                    && !p.permitsWithdrawal(candidate, pos));
    }

    static boolean owns(Mob mob) {
        return active(mob.level()).stream().anyMatch(p -> p.owner.get() == mob);
    }

    static boolean waiting(Mob mob) {
        // A unit whose navigation has stopped no longer counts as waiting.
        return !mob.getNavigation().isDone() && WAITING.containsKey(mob);
    }

    /** A standoff block must not be next to any cell of another unit's reserved run. */
    static boolean clearYieldPosition(Mob mob, BlockPos pos) {
        // Squared horizontal distance below 1.3 covers the cell itself and its four side
        // neighbours (1) but not diagonals (2), within one block vertically.
        return active(mob.level()).stream()
                .filter(p -> p.owner.get() != mob && !p.permitsWithdrawal(mob, pos))
                .noneMatch(p -> p.cells.stream().anyMatch(cell ->
                        Math.abs(cell.getY() - pos.getY()) <= 1
                                && Math.pow(cell.getX() - pos.getX(), 2)
                                + Math.pow(cell.getZ() - pos.getZ(), 2) < 1.3));
    }

    /** Whether this path, wherever it crosses another unit's run, only leads away
     * from that run's owner, starting from inside the run. */
    public static boolean canYieldAlong(Mob mob, Path path) {
        // Nodes before the first walking node are skipped when the navigation can report one.
        int start = mob.getNavigation() instanceof CoreGroundNavigation nav
                ? nav.firstWalkingNode(path)
                : path.getNextNodeIndex();
        for (Passage passage : active(mob.level())) {
            Mob occupant = passage.owner.get();
            if (occupant == null || occupant == mob) continue;
            // The retreat must begin inside the run; a unit outside it may not enter.
            boolean behind = passage.cells.stream()
                    .anyMatch(cell -> mob.getBoundingBox().intersects(new AABB(cell)));
            boolean outsideRun = false;
            // Each run node on the path must be farther from the owner than the previous one,
            // starting from the unit's own position.
            double previous = occupant.distanceToSqr(mob);
            for (int index = start; index < path.getNodeCount(); index++) {
                BlockPos pos = path.getNodePos(index);
                if (!passage.cells.contains(pos)) {
                    outsideRun = true;
                    continue;
                }
                double distance = occupant.distanceToSqr(Vec3.atBottomCenterOf(pos));
                // Re-entering the run after leaving it, or moving closer to its owner,
                // is not a retreat.
                if (!behind || outsideRun || distance <= previous + 0.25) return false;
                previous = distance;
            }
        }
        // A path that touches no other unit's run passes.
        return true;
    }

    public static boolean supports(Level level, BlockPos support) {
        // True when the block directly above the support is a reserved cell.
        return active(level).stream().anyMatch(passage -> passage.cells.contains(support.above()));
    }

    public static String diagnostic(Mob mob) {
        return "passageWaiting=" + waiting(mob)
                + " owned=" + active(mob.level()).stream()
                .filter(p -> p.owner.get() == mob)
                .map(p -> p.interior.size() + " cells/"
                        + (p.expires - mob.level().getGameTime()) + " ticks")
                .toList();
    }

    /**
     * Right of way for linked units. The first to reserve the passage owns it;
     * rivals wait at the entry. The owner keeps it while its path still leads
     * through the interior or it stands inside; 160 ticks without motion
     * release it.
     */
    public static boolean mayAdvance(Mob mob, Path path) {
        // The entry is cleared on every call and put back only by waitAtEntry, so a unit counts as
        // waiting only while it keeps being held.
        Waiting wait = WAITING.remove(mob);
        if (path == null || path.isDone() || mob.getTarget() != null || !mob.onGround()) {
            return true;
        }
        // Holds the current game time.
        long patienceStarted = mob.level().getGameTime();
        Patience patience = PATIENCE.get(mob);
        // During the go-through window all passage rules are bypassed.
        if (patience != null && patienceStarted < patience.goThroughUntil) {
            return true;
        }
        List<Passage> active = active(mob.level());
        Passage own = active.stream().filter(p -> p.owner.get() == mob).findFirst().orElse(null);
        if (own != null) {
            boolean inside = false;
            // The reservation is kept only if one of the next 8 path nodes lies in its interior.
            for (int i = path.getNextNodeIndex();
                    i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 8); i++) {
                if (own.interior.contains(path.getNodePos(i))) {
                    inside = true;
                    break;
                }
            }
            if (inside || own.occupiedBy(mob)) {
                return true;
            }
            // The old run is dropped before a new one is looked for, so a unit holds at most one
            // reservation.
            active.remove(own);
        }
        Passage want = upcoming(mob, path);
        if (want == null) {
            return true;
        }
        for (Passage p : active) {
            // Shoulders count as overlap in both directions, so two runs that share an end cell
            // conflict.
            if (!(want.interior.stream().anyMatch(p.cells::contains)
                    || p.interior.stream().anyMatch(want.cells::contains))) {
                continue;
            }
            if (p.occupiedBy(mob) || p.permitsWithdrawal(mob, path.getNextNodePos())) {
                return true; // already inside, or clear to withdraw from it
            }
            Mob owner = p.owner.get();
            // The argument order is who asks, who should move and which block to clear.
            if (owner != null && p.cells.stream()
                    .anyMatch(cell -> mob.getBoundingBox().intersects(new AABB(cell)))) {
                // We stand in its cells: the owner asks us to clear.
                CoreTraffic.requestPassageClearance(owner, mob, mob.blockPosition());
            } else if (owner != null && owner.getNavigation().isDone()) {
                CoreTraffic.requestPassageClearance(mob, owner, owner.blockPosition());
            }
            // Only the first conflicting run decides; any later ones are not checked.
            return waitAtEntry(mob, path, wait);
        }
        // Another linked unit already inside the run blocks it.
        for (Mob other : mob.level().getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(16),
                u -> u != mob && u.isAlive() && u instanceof CoreLinked)) {
            if (want.occupiedBy(other)) {
                // Only one side of a pair asks, unless the occupant is idle.
                if ((other.getNavigation().isDone())
                        || mob.getUUID().compareTo(other.getUUID()) < 0) {
                    CoreTraffic.requestPassageClearance(mob, other, other.blockPosition());
                }
                return waitAtEntry(mob, path, wait);
            }
        }
        active.add(want);
        // Ask linked units standing on the run's end cells to clear them.
        for (BlockPos shoulder : want.cells) {
            // Only shoulder cells are cleared here; units in the interior were already handled
            // above.
            if (want.interior.contains(shoulder)) continue;
            for (Mob other : mob.level().getEntitiesOfClass(Mob.class,
                    new AABB(shoulder).inflate(0.05),
                    unit -> unit != mob && unit.isAlive() && unit instanceof CoreLinked)) {
                CoreTraffic.requestPassageClearance(mob, other, shoulder);
            }
        }
        return true;
    }

    private static boolean waitAtEntry(Mob mob, Path path, Waiting wait) {
        long now = mob.level().getGameTime();
        Patience patience = PATIENCE.computeIfAbsent(mob, ignored -> new Patience());
        // A gap longer than 100 ticks since the last wait starts a new streak.
        if (now - patience.lastWait > AHEAD_REFRESH_TICKS * 5) patience.firstWait = now;
        patience.lastWait = now;
        if (now - patience.firstWait >= PATIENCE_TICKS) {
            patience.goThroughUntil = now + GO_THROUGH_TICKS;
            // Restart the patience count once the go-through window ends.
            patience.firstWait = now + GO_THROUGH_TICKS;
            UnitMind.failed(mob, "Waited 30 s at a one-lane passage: going through");
            return true;
        }
        // The same Waiting is kept while the path object stays the same, so its start tick
        // survives between calls; a new path restarts it.
        wait = wait != null && wait.path() == path ? wait : new Waiting(path, now);
        // After 80 ticks the unit stops navigating and holds position, and it is no longer
        // recorded as waiting.
        if (now - wait.since() >= 80) {
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(
                    mob.getX(), mob.getY(), mob.getZ(), 0.0);
        } else {
            WAITING.put(mob, wait);
        }
        return false;
    }

    /**
     * Scan cache kept on the ground navigation; any other navigation gets a fresh one each call
     * and always rescans. A null path forces the first scan.
     */
    static final class Ahead {
        Path path;
        int node = -1;
        long at = Long.MIN_VALUE;
        BlockPos first;
        Set<BlockPos> interior = Set.of();
        Set<BlockPos> cells = Set.of();
    }

    private static Passage upcoming(Mob mob, Path path) {
        long now = mob.level().getGameTime();
        Ahead ahead = mob.getNavigation() instanceof CoreGroundNavigation nav
                ? nav.passageAhead
                : new Ahead();
        // Rescan on a new path, when the next node changes, when game time goes backwards, or
        // after 20 ticks.
        if (ahead.path != path || ahead.node != path.getNextNodeIndex()
                || now < ahead.at || now - ahead.at >= AHEAD_REFRESH_TICKS) {
            scanAhead(mob, path, ahead, now);
        }
        // A reservation is only made within 3 blocks (9 squared) of the run's entry.
        if (ahead.first == null || mob.distanceToSqr(Vec3.atBottomCenterOf(ahead.first)) > 9) {
            return null; // not approaching yet; the move itself is free
        }
        // This is only a candidate; mayAdvance adds it after finding no conflict.
        return new Passage(mob, ahead.interior, ahead.cells, now);
    }

    private static void scanAhead(Mob mob, Path path, Ahead ahead, long now) {
        ahead.path = path;
        ahead.node = path.getNextNodeIndex();
        ahead.at = now;
        ahead.first = null;
        ahead.interior = Set.of();
        ahead.cells = Set.of();
        int first = path.getNextNodeIndex();
        int limit = Math.min(path.getNodeCount(), first + 64);
        Set<BlockPos> interior = new HashSet<>();
        Set<BlockPos> cells = new HashSet<>();
        BlockPos entry = null;
        // A run must begin within 4 nodes after the next node. Once it has begun, scanning
        // continues until it ends or 64 nodes are reached. With next node 10, only nodes 10 to 14
        // can start a run.
        for (int i = first; i < limit && (!interior.isEmpty() || i <= first + 4); i++) {
            BlockPos pos = path.getNodePos(i);
            if (narrow(mob, path, i)) {
                if (interior.isEmpty()) {
                    entry = pos;
                    // The node before the entry becomes the entry shoulder unless the run starts
                    // at node 0.
                    if (i > 0) cells.add(path.getNodePos(i - 1));
                }
                interior.add(pos);
                cells.add(pos);
            } else if (!interior.isEmpty()) {
                // When the run reaches the scan limit it has no exit shoulder.
                cells.add(pos);
                break;
            }
        }
        if (interior.isEmpty()) return;
        ahead.first = entry;
        ahead.interior = Set.copyOf(interior);
        ahead.cells = Set.copyOf(cells);
    }

    private static boolean narrow(Mob mob, Path path, int i) {
        BlockPos pos = path.getNodePos(i);
        // Direction comes from the next node, or from the previous one for the last node; a
        // one-node path compares a node with itself and is never narrow.
        BlockPos next = path.getNodePos(i + 1 < path.getNodeCount() ? i + 1 : Math.max(0, i - 1));
        int dx = next.getX() - pos.getX();
        int dz = next.getZ() - pos.getZ();
        // Only single axis-aligned horizontal steps onto a block the unit can stand on can be
        // narrow.
        if (Math.abs(dx) + Math.abs(dz) != 1 || !CoreMovement.canStandForWork(mob, pos)) return false;
        // The sides checked are perpendicular to travel: north and south for steps along x, east
        // and west for steps along z.
        Direction side = dx != 0 ? Direction.NORTH : Direction.EAST;
        BlockPos previous = path.getNodePos(Math.max(0, i - 1));
        BlockPos one = pos.relative(side);
        BlockPos other = pos.relative(side.getOpposite());
        // A side that is the previous node does not widen the lane, so a run can turn a corner.
        return (one.equals(previous) || !CoreMovement.canStandForWork(mob, one))
                && (other.equals(previous) || !CoreMovement.canStandForWork(mob, other));
    }
}
