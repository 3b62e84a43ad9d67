package dev.obriro.colony;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.obriro.entity.CoreTurretEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Reservations of footings, and "make room" requests between units. */
public final class CoreTraffic {
    /** A footing taken by one unit until the given tick; renewed whenever the unit paths there again. */
    private record Reservation(WeakReference<Mob> holder, long until) {}

    /** A cell a unit asked to be cleared; nobody else walks into it until the given tick. */
    private record Clearing(WeakReference<Mob> asker, long until) {}

    /** A unit making room: the cell it leaves, the spot it goes to, until the given tick. */
    private record Yield(BlockPos cell, BlockPos spot, long until) {}

    private static final Map<Level, Map<BlockPos, Reservation>> RESERVED = new WeakHashMap<>();
    /** Each unit holds at most one footing. */
    private static final Map<Mob, BlockPos> HELD = new WeakHashMap<>();
    private static final Map<Level, Map<BlockPos, Clearing>> CLEARING = new WeakHashMap<>();
    private static final Map<Mob, Yield> YIELDING = new WeakHashMap<>();

    /** 100 ticks outlast the 20-tick re-planning of a walking unit several times over. */
    private static final long RESERVE_TICKS = 100;
    /** Three seconds to step aside, and for the cell to stay clear. */
    private static final long YIELD_TICKS = 60;
    /** How far a unit looks for a spot to step aside to. */
    private static final int ASIDE = 3;

    private CoreTraffic() {}

    /** Asks units standing at or around the spot to move away. */
    public static void requestClearance(Mob asker, BlockPos pos) {
        // The cell itself and the one above it: units in it, with their head in it, or standing on it.
        AABB cell = new AABB(pos).expandTowards(0, 1, 0);
        clearing(asker, pos);
        for (Mob other : asker.level().getEntitiesOfClass(Mob.class, cell,
                unit -> unit != asker && movable(unit))) {
            makeRoom(other, asker, pos, cell, false);
        }
    }

    /** Who asks, who should move, and which block to clear. */
    public static void requestPassageClearance(Mob asker, Mob mover, BlockPos cell) {
        if (mover == asker || !movable(mover)) return;
        clearing(asker, cell);
        makeRoom(mover, asker, cell, new AABB(cell), true);
    }

    /** Asks a unit standing in the cell to step off it. */
    public static void askToStepOff(Mob unit, BlockPos cell) {
        if (!movable(unit)) return;
        // What takes the cell may grow out of it (a tree from a sapling), so the unit steps clear
        // of the five-by-five columns around it.
        AABB space = new AABB(cell.getX() - 2, cell.getY() - 1, cell.getZ() - 2,
                cell.getX() + 3, cell.getY() + 8, cell.getZ() + 3);
        makeRoom(unit, null, cell, space, false);
    }

    /** Marks a footing as taken by this mob. */
    public static void reserve(Mob mob, BlockPos pos) {
        Map<BlockPos, Reservation> reserved = reserved(mob.level());
        BlockPos previous = HELD.put(mob, pos.immutable());
        if (previous != null && !previous.equals(pos)) {
            Reservation old = reserved.get(previous);
            if (old != null && old.holder().get() == mob) reserved.remove(previous);
        }
        reserved.put(pos.immutable(), new Reservation(new WeakReference<>(mob), mob.level().getGameTime() + RESERVE_TICKS));
    }

    /** Whether the footing is free for this mob. */
    public static boolean available(Mob mob, BlockPos pos) {
        if (!CoreNarrowPassage.available(mob, pos)) return false;
        long now = mob.level().getGameTime();
        Reservation reservation = reserved(mob.level()).get(pos);
        if (reservation != null && live(reservation.holder().get(), mob) && now < reservation.until()
                && pos.equals(HELD.get(reservation.holder().get()))) return false;
        Clearing clearing = clearings(mob.level()).get(pos);
        if (clearing != null && now < clearing.until() && clearing.asker().get() != mob) return false;
        // Another unit already standing there, not on its way elsewhere.
        return mob.level().getEntitiesOfClass(Mob.class, new AABB(pos),
                other -> other != mob && other.isAlive() && other instanceof CoreLinked
                        && CoreMovement.feet(other).equals(pos) && other.getNavigation().isDone()).isEmpty();
    }

    /** Whether the unit is on its way out of someone's way; its own work waits meanwhile. */
    static boolean yielding(Mob mob) {
        Yield yield = YIELDING.get(mob);
        if (yield == null) return false;
        boolean there = mob.getNavigation().isDone() || CoreMovement.feet(mob).equals(yield.spot());
        if (mob.level().getGameTime() >= yield.until() || there) {
            YIELDING.remove(mob);
            return false;
        }
        return true;
    }

    /** Colony units that are free to move for others: not fighting, riding, or rooted (turrets). */
    private static boolean movable(Mob unit) {
        return unit.isAlive() && unit instanceof CoreLinked && !(unit instanceof CoreTurretEntity)
                && unit.getTarget() == null && !unit.isPassenger();
    }

    private static boolean live(@Nullable Mob holder, Mob asking) {
        return holder != null && holder != asking && holder.isAlive() && !holder.isRemoved();
    }

    private static void clearing(Mob asker, BlockPos pos) {
        clearings(asker.level()).put(pos.immutable(), new Clearing(new WeakReference<>(asker),
                asker.level().getGameTime() + YIELD_TICKS));
    }

    /**
     * Sends the mover to the nearest free spot whose body is clear of the area, preferring spots
     * farther from the asker. Along a one-lane passage the spot must also keep off the asker's run
     * and the way there must lead out of it.
     */
    private static void makeRoom(Mob mover, @Nullable Mob asker, BlockPos cell, AABB area, boolean passage) {
        long now = mover.level().getGameTime();
        Yield current = YIELDING.get(mover);
        // Already on its way out of this cell: the request only keeps it going.
        if (current != null && current.cell().equals(cell) && now < current.until() && !mover.getNavigation().isDone()) {
            YIELDING.put(mover, new Yield(current.cell(), current.spot(), now + YIELD_TICKS));
            return;
        }
        if (!mover.getBoundingBox().intersects(area)) return;
        BlockPos feet = CoreMovement.feet(mover);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-ASIDE, -1, -ASIDE), feet.offset(ASIDE, 1, ASIDE))) {
            AABB body = mover.getDimensions(mover.getPose()).makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            if (body.intersects(area) || !CoreMovement.canStandForWork(mover, pos) || !available(mover, pos)
                    || passage && !CoreNarrowPassage.clearYieldPosition(mover, pos)) continue;
            Vec3 at = Vec3.atBottomCenterOf(pos);
            double score = mover.distanceToSqr(at) - (asker == null ? 0 : 0.25 * asker.distanceToSqr(at));
            if (score < bestScore) {
                bestScore = score;
                best = pos.immutable();
            }
        }
        if (best == null) {
            UnitMind.blocked(mover, "Traffic: asked to clear " + cell.toShortString() + " but has nowhere to step");
            return;
        }
        Path path = mover.getNavigation().createPath(best, 0);
        if (path == null || passage && !CoreNarrowPassage.canYieldAlong(mover, path)) return;
        mover.getNavigation().moveTo(path, 1.0);
        reserve(mover, best);
        YIELDING.put(mover, new Yield(cell.immutable(), best, now + YIELD_TICKS));
        UnitMind.blocked(mover, "Traffic: making room at " + cell.toShortString()
                + (asker == null ? "" : " for " + asker.getName().getString()));
    }

    private static Map<BlockPos, Reservation> reserved(Level level) {
        Map<BlockPos, Reservation> map = RESERVED.computeIfAbsent(level, ignored -> new HashMap<>());
        // Lapsed reservations are dropped as the map is used, so it never grows past the live ones.
        if (map.size() > 256) {
            long now = level.getGameTime();
            map.values().removeIf(r -> now >= r.until() || r.holder().get() == null);
        }
        return map;
    }

    private static Map<BlockPos, Clearing> clearings(Level level) {
        Map<BlockPos, Clearing> map = CLEARING.computeIfAbsent(level, ignored -> new HashMap<>());
        if (map.size() > 256) {
            long now = level.getGameTime();
            map.values().removeIf(c -> now >= c.until() || c.asker().get() == null);
        }
        return map;
    }
}
