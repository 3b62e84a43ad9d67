package dev.obriro.colony;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Shared reach check: whether a unit can walk somewhere it can work a target
 * block from, using one bounded walk-path search.
 */
public final class CoreReachProbe {
    /**
     * Caps the nodes one search may visit.
     */
    private static final int MAX_NODES = 1200;
    public static final int RANGE = 32;

    private CoreReachProbe() {}

    /**
     * Can this unit work {@code target}, either from where it stands or from
     * the end of a path towards it (or a block beside that end)? Targets too
     * far away to check are assumed workable.
     */
    public static boolean canWork(Mob mob, BlockPos target) {
        // Targets in unloaded chunks are never workable.
        if (target == null || !mob.level().hasChunkAt(target)) return false;
        if (CoreHarvestReach.canReach(mob, target)) return true;
        // 784 is 28 squared, so anything beyond 28 blocks skips the search and counts as workable.
        if (mob.blockPosition().distSqr(target) > 784.0) {
            return true;
        }
        // Accuracy 2 lets the path end up to 2 blocks short of the target.
        Path path = path(mob, target, 2);
        if (path == null) return false;
        net.minecraft.world.level.pathfinder.Node end = path.getEndNode();
        // With no end node, the unit's current block is used as the place to stand.
        BlockPos stand = end == null ? mob.blockPosition() : end.asBlockPos();
        if (CoreMovement.canStandForWork(mob, stand)
                && CoreHarvestReach.canReachFrom(mob, stand, target)) {
            return true;
        }
        // The end node may not be standable, or may be out of reach, so each horizontal neighbour
        // is tried.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = stand.relative(side);
            if (CoreMovement.canStandForWork(mob, neighbour)
                    && CoreHarvestReach.canReachFrom(mob, neighbour, target)) {
                return true;
            }
        }
        return false;
    }

    /** The one bounded walk-path search, for callers that want the path itself. */
    public static Path path(Mob mob, BlockPos target, int accuracy) {
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator();
        evaluator.setCanPassDoors(true);
        evaluator.setCanFloat(true);
        PathFinder finder = new PathFinder(evaluator, MAX_NODES);
        BlockPos from = mob.blockPosition();
        // The region spans 40 blocks in every direction, more than the search range of 32.
        int reach = 40;
        PathNavigationRegion region = new PathNavigationRegion(mob.level(),
                from.offset(-reach, -reach, -reach), from.offset(reach, reach, reach));
        return finder.findPath(region, mob, Set.of(target), 32f, accuracy, 1f);
    }
}
