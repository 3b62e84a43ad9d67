/*
 * Lets a mob find, and walk to, a spot from which a target block is within reach and in sight.
 * approach is the entry point: it returns true while the mob can reach the target or is moving
 * toward a chosen footing, and moveToFooting does the pathing. Per-mob memory is kept in weak
 * maps, so it is dropped along with the mob: the chosen footing, footings whose paths recently
 * failed, and a short cooldown with a resume point for when no footing worked.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CoreHarvestReach {

    private record Approach(BlockPos target, BlockPos footing, int sinceTick) {}

    private static final Map<Mob, Approach> APPROACHES = new WeakHashMap<>();
    private static final Map<Mob, Map<BlockPos, FailedFooting>> FAILED_FOOTINGS = new WeakHashMap<>();

    private record FailedFooting(Vec3 origin, long retryTick) {}

    private record NoFooting(BlockPos target, Vec3 from, long until, int offset, int tried) {}

    private static final Map<Mob, NoFooting> NO_FOOTING = new WeakHashMap<>();

    private static final int PROBES_PER_ATTEMPT = 8;
    private CoreHarvestReach() {}

    /**
     * Builds debugging text: the eye position, whether the current block is fit to work from, the
     * remembered approach, and whether the target is visible from the actual and from the planned
     * eye position.
     */
    public static String diagnostic(Mob mob) {
        Approach approach = APPROACHES.get(mob);
        return "eyes=" + mob.getEyePosition()
                + " safe=" + CoreMovement.canStandForWork(mob, mob.blockPosition())
                + " approach=" + approach
                + (approach == null ? "" :
                " actualVisible=" + visibleSurface(mob, mob.getEyePosition(), approach.target())
                        + " plannedVisible=" + visibleSurface(mob,
                        Vec3.atBottomCenterOf(approach.footing()).add(0.0, mob.getEyeHeight(), 0.0),
                        approach.target()));
    }

    public static boolean canReach(Mob mob, BlockPos target) {
        return target != null && mob.level().hasChunkAt(target)
                && CoreMovement.canStandForWork(mob, CoreMovement.feet(mob))
                && visibleSurface(mob, mob.getEyePosition(), target);
    }

    /**
     * Checks sight only, from eye height above the footing's bottom centre; it does not check that
     * the footing can be stood on.
     */
    public static boolean canReachFrom(Mob mob, BlockPos footing, BlockPos target) {
        return visibleSurface(mob,
                Vec3.atBottomCenterOf(footing).add(0.0, mob.getEyeHeight(), 0.0), target);
    }

    private static boolean visibleSurface(Mob mob, Vec3 eyes, BlockPos target) {
        Vec3 center = Vec3.atCenterOf(target);
        // A squared distance of 14.5 is about 3.8 blocks from the eyes to the block centre.
        if (eyes.distanceToSqr(center) > 14.5) return false;
        // Probe the centre, the face points and the corners; edge midpoints are skipped.
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    int axes = Math.abs(x) + Math.abs(y) + Math.abs(z);
                    // Of the 27 combinations, the 12 with two nonzero offsets are skipped, leaving
                    // 15 probes. Each lies 0.4 from the centre on every moved axis, so all stay
                    // inside the block, and each must also be within 3 blocks of the eyes.
                    if (axes == 2) continue;
                    Vec3 point = center.add(x * 0.4, y * 0.4, z * 0.4);
                    if (eyes.distanceToSqr(point) > 3.0 * 3.0) continue;
                    BlockHitResult hit = mob.level().clip(new ClipContext(eyes,
                            point, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mob));
                    // The block counts as visible if the first outline the ray meets, ignoring
                    // fluids, is the target itself.
                    if (hit.getBlockPos().equals(target)) return true;
                }
        return false;
    }

    public static boolean approach(Mob mob, BlockPos target) {
        if (target == null || !mob.level().hasChunkAt(target)) return false;
        if (canReach(mob, target)) {
            APPROACHES.remove(mob);
            return true;
        }
        Approach previous = APPROACHES.get(mob);
        // A remembered footing is reused for up to 350 ticks while it stays standable, free in
        // traffic and pathable.
        if (previous != null && previous.target().equals(target)
                && mob.tickCount - previous.sinceTick() < 350
                && CoreMovement.canStandForWork(mob, previous.footing())
                && CoreTraffic.available(mob, previous.footing())
                && moveToFooting(mob, previous.footing())) {
            return true;
        }
        APPROACHES.remove(mob);
        long now = mob.level().getGameTime();
        NoFooting none = NO_FOOTING.get(mob);
        int offset = 0;
        int tried = 0;
        // During the cooldown, a mob still within 3 blocks of where it gave up returns false
        // without scanning; one that has moved further away scans again at once.
        if (none != null && none.target().equals(target)) {
            if (now < none.until()
                    && mob.position().distanceToSqr(none.from()) <= 9.0) {
                return false;
            }
            // Shortly after the cooldown, resume probing where the last attempt left off.
            if (now < none.until() + 20L) {
                offset = none.offset();
                tried = none.tried();
            }
        }
        ArrayList<BlockPos> choices = new ArrayList<>();
        // Candidates fill a box 5 by 5 wide and 6 tall, from 4 below to 1 above the target: 150
        // positions. A position is kept if it is standable, free and in sight, and the kept
        // positions are then sorted nearest first.
        for (BlockPos pos : BlockPos.betweenClosed(target.offset(-2, -4, -2),
                target.offset(2, 1, 2))) {
            Vec3 eyes = Vec3.atBottomCenterOf(pos).add(0.0, mob.getEyeHeight(), 0.0);
            if (CoreMovement.canStandForWork(mob, pos)
                    && CoreTraffic.available(mob, pos)
                    && visibleSurface(mob, eyes, target)) choices.add(pos.immutable());
        }
        choices.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        int probed = 0;
        // At most 8 candidates are path-tested per call, starting at offset and wrapping around.
        // With 20 candidates, successive calls probe indices 0–7, then 8–15, then 16–19 and 0–3;
        // tried then reaches 24 ≥ 20, so a 20-tick cooldown is set and the count resets.
        for (int index = 0; index < choices.size() && probed < PROBES_PER_ATTEMPT; index++, probed++) {
            BlockPos pos = choices.get((offset + index) % choices.size());
            if (!moveToFooting(mob, pos)) continue;
            APPROACHES.put(mob, new Approach(target.immutable(), pos, mob.tickCount));
            NO_FOOTING.remove(mob);
            return true;
        }
        tried += probed;
        boolean all = choices.isEmpty() || tried >= choices.size();
        NO_FOOTING.put(mob, new NoFooting(target.immutable(), mob.position(),
                now + (all ? 20L : 1L),
                choices.isEmpty() ? 0 : (offset + probed) % choices.size(),
                all ? 0 : tried));
        CoreTraffic.requestClearance(mob, target);
        mob.getNavigation().stop();
        return false;
    }

    public static boolean moveToFooting(Mob mob, BlockPos pos) {
        // Already standing on the footing block: step to its centre if the way is clear.
        if (pos.equals(mob.blockPosition()) && mob.onGround()
                && Math.abs(mob.getY() - pos.getY()) < 0.01) {
            Vec3 center = Vec3.atBottomCenterOf(pos);
            Vec3 delta = center.subtract(mob.position());
            boolean clear = true;
            for (int sample = 1; sample <= 4; sample++)
                if (!mob.level().noCollision(mob,
                        mob.getBoundingBox().move(delta.scale(sample / 4.0)))) {
                    clear = false;
                    break;
                }
            if (clear && delta.horizontalDistanceSqr() > 0.0025) {
                mob.getNavigation().stop();
                mob.getMoveControl().setWantedPosition(center.x, center.y, center.z, 0.8);
                return true;
            }
        }
        // While a path to this footing, or a step aside to make room, is running, it is re-planned
        // only on every 20th tick.
        Path current = mob.getNavigation().getPath();
        if (!mob.getNavigation().isDone() && mob.tickCount % 20 != 0
                && (current != null && pos.equals(current.getTarget()) || CoreTraffic.yielding(mob))) {
            return true;
        }
        Map<BlockPos, FailedFooting> failures = FAILED_FOOTINGS.computeIfAbsent(
                mob, ignored -> new HashMap<>());
        long now = mob.level().getGameTime();
        // Expired failures are purged on each call; a footing that failed within the last 20 ticks
        // is refused while the mob stays within 1.5 blocks of where it failed.
        failures.entrySet().removeIf(entry -> entry.getValue().retryTick() <= now);
        FailedFooting previous = failures.get(pos);
        if (previous != null && mob.position().distanceToSqr(previous.origin()) <= 2.25) {
            return false;
        }
        Path path = mob.getNavigation().createPath(pos, 0);
        // Only a path that reaches the footing exactly counts; the footing is reserved in traffic
        // before the mob starts moving.
        if (path != null && path.canReach()) {
            failures.remove(pos);
            CoreTraffic.reserve(mob, pos);
            mob.getNavigation().moveTo(path, 1.0);
            return true;
        }
        // Clearing all failures once 128 are stored keeps the map's size bounded.
        if (failures.size() >= 128) failures.clear();
        failures.put(pos.immutable(), new FailedFooting(
                mob.position(), now + 20L));
        return false;
    }
}
