package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Units visiting containers: a unit stands still, turns to face the
 * container, shows it being used for a moment, then moves on to the next
 * queued container or finishes. Units without AI just show the use in place.
 */
public final class UnitContainerUse {
    /** Ticks the container is shown open before the unit moves on. */
    public static final long OPEN_TICKS = 20;
    /** Ticks a unit may turn toward the container before it opens it anyway. */
    public static final long TURN_TICKS = 12;
    /** Within this many degrees of the container's direction the unit counts as facing it. */
    private static final float FACING_DEGREES = 15.0F;
    /** Turn rate in degrees/tick, the same as placing and breaking. */
    private static final float TURN_SPEED = 30.0F;

    private UnitContainerUse() {}

    /** A stop awaiting its visit: where, and the block entity it belongs to. */
    private record Stop(BlockPos pos, CoreBlockEntity core) {}

    /**
     * One visit in progress: the container being used, when the visit began,
     * when it was opened, and the stops queued after it.
     */
    private static final class Visit {
        final BlockPos pos;
        final CoreBlockEntity core;
        final long since;
        /** When this stop's container was opened, or -1 while still turning to it. */
        long openedAt = -1;
        final ArrayDeque<Stop> next = new ArrayDeque<>();

        Visit(BlockPos pos, CoreBlockEntity core, long since) {
            this.pos = pos;
            this.core = core;
            this.since = since;
        }

        boolean includes(BlockPos other) {
            if (pos.equals(other)) return true;
            for (Stop stop : next) if (stop.pos().equals(other)) return true;
            return false;
        }
    }

    /**
     * Weak keys, so a unit that is gone drops its visit.
     */
    private static final Map<Mob, Visit> VISITS = new WeakHashMap<>();

    /**
     * Starts a visit to the container at {@code pos}, or queues it as the next
     * stop when the unit is already visiting one.
     */
    public static void used(Entity unit, CoreBlockEntity core, BlockPos pos) {
        // Non-mobs, units without AI and the client side just show the use in place.
        if (!(unit instanceof Mob mob) || mob.isNoAi() || mob.level().isClientSide) {
            core.showContainerUse(pos);
            return;
        }
        // A unit holding an offering doesn't visit the core's own block.
        if (pos.equals(core.getBlockPos()) && ColonyOffering.holding(mob)) return;
        Visit visit = VISITS.get(mob);
        if (visit != null) {
            // A stop that is already queued is ignored; each new stop keeps its own block entity.
            if (!visit.includes(pos)) visit.next.add(new Stop(pos.immutable(), core));
            return;
        }
        // Stored beyond this call, so the position is copied to an immutable one.
        VISITS.put(mob, new Visit(pos.immutable(), core, mob.level().getGameTime()));
        stand(mob);
    }

    public static boolean visiting(Mob unit) {
        return VISITS.containsKey(unit);
    }

    /** The container the unit is visiting, or null. */
    public static BlockPos at(Mob unit) {
        Visit visit = VISITS.get(unit);
        return visit == null ? null : visit.pos;
    }

    /**
     * One visit tick: advances the visit and returns whether the unit should
     * keep holding still for it.
     */
    public static boolean hold(Mob unit) {
        // An offering hold-up takes precedence over visits.
        if (ColonyOffering.holdUp(unit)) return true;
        Visit visit = VISITS.get(unit);
        if (visit == null) return false;
        long now = unit.level().getGameTime();
        // Fighting or hurt units drop the visit.
        if (unit.isNoAi() || unit.getTarget() != null || unit.hurtTime > 0) {
            // Dropping the visit also drops every queued stop.
            VISITS.remove(unit);
            return false;
        }
        // Skip stops that no longer exist.
        while (gone(unit, visit)) {
            // Each skipped stop starts its turn timer now.
            visit = onToTheNext(unit, visit, now);
            if (visit == null) return false;
        }
        stand(unit);
        Vec3 middle = Vec3.atCenterOf(visit.pos);
        unit.getLookControl().setLookAt(middle.x, middle.y, middle.z, TURN_SPEED, 90.0F);
        // Called every visit tick, so time spent on the visit isn't credited as dig progress when
        // digging resumes.
        UnitBlockBreaking.pause(unit); // digging is paused while the visit runs
        UnitMind.worked(unit);
        if (visit.openedAt < 0) {
            // Turning: open once the unit faces the container, or after TURN_TICKS.
            if (!facing(unit, middle) && now - visit.since < TURN_TICKS) return true;
            // The open timer starts here, so OPEN_TICKS counts from the opening, not from the
            // arrival.
            visit.openedAt = now;
            visit.core.showContainerUse(visit.pos);
            return true;
        }
        if (now - visit.openedAt < OPEN_TICKS) return true; // still showing it open
        // Move on to the next stop, or finish.
        return onToTheNext(unit, visit, now) != null;
    }

    /** The stop is gone: its block entity was removed, its chunk isn't loaded, or the block is air. */
    private static boolean gone(Mob unit, Visit visit) {
        // The chunk is checked before the block is read, so a stop in an unloaded chunk is skipped
        // without reading its block.
        return visit.core.isRemoved() || !unit.level().hasChunkAt(visit.pos)
                || unit.level().getBlockState(visit.pos).isAir();
    }

    /** Moves on to the next queued stop, or ends the visit (returns null). */
    private static Visit onToTheNext(Mob unit, Visit visit, long now) {
        // Stops are taken in the order they were queued.
        Stop stop = visit.next.poll();
        if (stop == null) {
            VISITS.remove(unit);
            return null;
        }
        // since is now, so TURN_TICKS counts from reaching this stop.
        Visit following = new Visit(stop.pos(), stop.core(), now);
        following.next.addAll(visit.next); // the remaining stops carry over
        VISITS.put(unit, following);
        return following;
    }

    /** Whether the unit's head faces {@code point}; a point closer than 0.6
     * blocks horizontally always counts as faced. */
    public static boolean facing(Mob unit, Vec3 point) {
        double dx = point.x - unit.getX();
        double dz = point.z - unit.getZ();
        // Within 0.6 blocks (0.36 squared) the direction swings too much to aim at, so the point
        // counts as faced.
        if (dx * dx + dz * dz < 0.6 * 0.6) return true;
        // Same atan2-to-yaw conversion as in lookAt: a point due +Z gives 0.
        float wanted = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Wrapped, so a wanted yaw of 5 and a head yaw of 355 are 10 apart and count as facing.
        return Math.abs(Mth.wrapDegrees(wanted - unit.getYHeadRot())) <= FACING_DEGREES;
    }

    private static void stand(Mob unit) {
        unit.getNavigation().stop();
        // A speed of 0 toward the unit's own position stops the move control from carrying it
        // elsewhere.
        unit.getMoveControl().setWantedPosition(unit.getX(), unit.getY(), unit.getZ(), 0.0);
    }
}
