/*
 * Works out where a flying entity should head next to reach a point. steer tries the straight line
 * first. When that line is blocked, it replans with a budgeted A* search over block cells, at most
 * every 10 ticks unless the target moves, and returns the farthest route point the body can reach
 * in one straight sweep. routeExists runs the same search once without keeping any state. Every
 * blockage test comes down to clear, which sweeps the entity's box and counts unloaded or
 * out-of-height cells as solid.
 */
package dev.obriro.entity.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Steers a flying bolt toward a target, going straight when the line is clear and otherwise along
 * a route found by a bounded A* search over the block grid.
 */
public final class CoreBoltNavigation {
    /**
     * Open-set entry whose score is the cost so far plus the Manhattan distance to the goal cell;
     * the queue pops the lowest score first.
     */
    private record Node(BlockPos pos, double score) {}

    /**
     * Result of the last plan: cell centers after the start cell, ending at the exact target. It
     * is empty until a plan succeeds, and again after one fails.
     */
    private List<Vec3> route = List.of();
    private Vec3 plannedTarget = Vec3.ZERO;
    /**
     * Tick count at which a replan is due. It starts at 0, so the first blocked call to steer
     * always plans.
     */
    private int nextPlan;
    private static final int FLIGHT_EXPANSIONS = 2048;
    private static final int PERCEPTION_EXPANSIONS = 2048;

    public Vec3 steer(Entity bolt, Vec3 target) {
        if (clear(bolt, bolt.position(), target)) {
            return target;
        }
        // Replans every 10 ticks, or at once when the target has moved more than 2 blocks (squared
        // distance 4) from the point last planned for.
        if (bolt.tickCount >= nextPlan || plannedTarget.distanceToSqr(target) > 4.0) {
            route = plan(bolt, target);
            plannedTarget = target;
            nextPlan = bolt.tickCount + 10;
        }
        // Walks back from the target end, so the farthest waypoint reachable in a straight line
        // wins and the bolt can cut corners.
        for (int i = route.size() - 1; i >= 0; i--) {
            if (clear(bolt, bolt.position(), route.get(i))) {
                return route.get(i);
            }
        }
        // No waypoint lies on a clear line, so the bolt holds its current position.
        return bolt.position();
    }

    public static boolean routeExists(Entity bolt, Vec3 target) {
        return clear(bolt, bolt.position(), target) || !plan(bolt, target, PERCEPTION_EXPANSIONS).isEmpty();
    }

    /**
     * A step is clear when both cells and the cells above them are empty, or else when the bolt's
     * body fits along the straight line to the next cell's center.
     */
    private static boolean clearStep(Entity bolt, Vec3 start, BlockPos from, BlockPos to) {
        Level level = bolt.level();
        // Cheap test first: the chunk is loaded, the cell is within build height, and the source
        // cell, the destination cell and the cell above each have no collision shape, so no sweep
        // is needed.
        if (level.hasChunkAt(to) && !level.isOutsideBuildHeight(to)
                && level.getBlockState(to).getCollisionShape(level, to).isEmpty()
                && level.getBlockState(from).getCollisionShape(level, from).isEmpty()
                && level.getBlockState(from.above()).getCollisionShape(level, from.above()).isEmpty()
                && level.getBlockState(to.above()).getCollisionShape(level, to.above()).isEmpty()) {
            return true;
        }
        // Otherwise the move may still fit, so the body is swept from the real start position to
        // the cell's center.
        return clear(bolt, start, Vec3.atCenterOf(to));
    }

    /** Sweeps the bolt's box along the line; unloaded or out-of-world blocks count as blocked. */
    public static boolean clear(Entity bolt, Vec3 start, Vec3 end) {
        double distance = start.distanceTo(end);
        // Takes one sample per quarter block plus both ends, so a 3-block line gives 12 samples
        // and 13 boxes. Any line needing more than 512 samples (over 128 blocks) is refused
        // outright.
        int samples = Math.max(1, (int) Math.ceil(distance * 4.0));
        if (samples > 512) {
            return false;
        }
        // Half the width plus a small margin. The box rises from the sample point by the entity's
        // height, so the point marks the feet.
        double radius = bolt.getBbWidth() / 2.0 + 0.025;
        for (int i = 0; i <= samples; i++) {
            Vec3 point = start.lerp(end, (double) i / samples);
            AABB body = new AABB(point.x - radius, point.y,
                    point.z - radius, point.x + radius,
                    point.y + bolt.getBbHeight() + 0.025, point.z + radius);
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(body.minX, body.minY, body.minZ),
                    BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
                if (bolt.level().isOutsideBuildHeight(pos) || !bolt.level().hasChunkAt(pos)) {
                    return false;
                }
            }
            if (bolt.level().getBlockCollisions(bolt, body).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    private static List<Vec3> plan(Entity bolt, Vec3 target) {
        return plan(bolt, target, FLIGHT_EXPANSIONS);
    }

    private static List<Vec3> plan(Entity bolt, Vec3 target, int budget) {
        BlockPos start = bolt.blockPosition();
        BlockPos goal = BlockPos.containing(target);
        // The search stays inside the box spanning the start and goal cells, widened by 6 cells on
        // each side.
        int minX = Math.min(start.getX(), goal.getX()) - 6;
        int maxX = Math.max(start.getX(), goal.getX()) + 6;
        int minY = Math.min(start.getY(), goal.getY()) - 6;
        int maxY = Math.max(start.getY(), goal.getY()) + 6;
        int minZ = Math.min(start.getZ(), goal.getZ()) - 6;
        int maxZ = Math.max(start.getZ(), goal.getZ()) + 6;
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::score));
        Map<BlockPos, Integer> cost = new HashMap<>();
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        cost.put(start, 0);
        open.add(new Node(start, start.distManhattan(goal)));
        int work = 0;
        // budget counts cells taken from the queue, so the search stops after that many even if
        // entries remain.
        while (!open.isEmpty() && work++ < budget) {
            BlockPos current = open.remove().pos();
            // The start cell uses the bolt's actual position, so the first steps are tested from
            // where it really is.
            Vec3 currentPosition = current.equals(start)
                    ? bolt.position() : Vec3.atCenterOf(current);
            // Finishes once within 2 blocks of the goal cell and the rest of the way is a clear
            // straight line to the exact target.
            if (current.distSqr(goal) <= 4.0 && clear(bolt, currentPosition, target)) {
                ArrayList<Vec3> result = new ArrayList<>();
                result.add(target);
                // Builds the list backwards from the target through the previous links, then
                // reverses it; the start cell itself is left out.
                while (!current.equals(start)) {
                    result.add(Vec3.atCenterOf(current));
                    current = previous.get(current);
                }
                Collections.reverse(result);
                return result;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (next.getX() < minX || next.getX() > maxX
                        || next.getY() < minY || next.getY() > maxY
                        || next.getZ() < minZ || next.getZ() > maxZ) {
                    continue;
                }
                // Each of the six face moves costs 1. A neighbour is queued only when this path to
                // it is cheaper than any found before and the step is clear.
                int weight = cost.get(current) + 1;
                if (weight >= cost.getOrDefault(next, Integer.MAX_VALUE)
                        || !clearStep(bolt, currentPosition, current, next)) {
                    continue;
                }
                previous.put(next, current);
                cost.put(next, weight);
                open.add(new Node(next, weight + next.distManhattan(goal)));
            }
        }
        // Empty when the queue runs out or the budget is spent.
        return List.of();
    }
}
