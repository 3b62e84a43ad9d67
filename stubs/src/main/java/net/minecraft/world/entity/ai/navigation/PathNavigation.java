// Stands in for the host's PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Finds a way over the ground to the target and walks the mob along it.
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;
    private int reachRange;
    // Where the mob stood when it last checked its progress along the way, and the ticks since.
    private Vec3 lastCheckPos;
    private int ticksSinceCheck;
    private boolean recompute;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    // Searches the cells the mob can stand in (room for its width and height, ground under its feet), a step up or
    // down to three blocks down at a time, nearest to the target first, over at most SEARCH cells.
    // With no way to the target the path ends at the cell found nearest to it and does not reach it.
    public Path createPath(BlockPos target, int accuracy) {
        reachRange = accuracy;
        BlockPos start = mob.blockPosition();
        Map<BlockPos, BlockPos> from = new HashMap<>();
        Map<BlockPos, Integer> cost = new HashMap<>();
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingInt(
                (BlockPos pos) -> cost.get(pos) + pos.distManhattan(target)));
        cost.put(start, 0);
        open.add(start);
        BlockPos best = start;
        while (!open.isEmpty() && cost.size() < SEARCH) {
            BlockPos at = open.poll();
            if (at.distManhattan(target) < best.distManhattan(target)) best = at;
            if (best.distManhattan(target) <= accuracy) break;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos next = at.relative(side).above(dy);
                    if (!stands(next) || (dy > 0 ? !free(at.above(height())) : !free(next, height() - dy))) continue;
                    int step = cost.get(at) + 1;
                    if (step < cost.getOrDefault(next, Integer.MAX_VALUE)) {
                        cost.put(next, step);
                        from.put(next, at);
                        open.remove(next);
                        open.add(next);
                    }
                    break;
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos at = best; !at.equals(start); at = from.get(at)) nodes.add(0, new Node(at.getX(), at.getY(), at.getZ()));
        if (nodes.isEmpty()) nodes.add(new Node(best.getX(), best.getY(), best.getZ()));
        return new Path(nodes, target, best.distManhattan(target) <= accuracy);
    }

    private static final int SEARCH = 4096;

    private int height() {
        return Math.max(1, Mth.ceil(mob.getBbHeight()));
    }

    private boolean stands(BlockPos pos) {
        return free(pos, height()) && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
    }

    // Whether the mob's body, as wide as it is, fits in the cells from pos up.
    private boolean free(BlockPos pos, int cells) {
        double half = mob.getBbWidth() / 2.0 - 1.0E-4;
        return level.noCollision(mob, new AABB(pos.getX() + 0.5 - half, pos.getY() + 1.0E-4, pos.getZ() + 0.5 - half,
                pos.getX() + 0.5 + half, pos.getY() + cells - 1.0E-4, pos.getZ() + 0.5 + half));
    }

    private boolean free(BlockPos pos) {
        return free(pos, 1);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.targetPos = path.getTarget();
        return !path.isDone();
    }

    public Path getPath() {
        return path;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    // Whether a block changed at pos stands on the rest of the way (beside a node, from its ground to above the head).
    public boolean shouldRecomputePath(BlockPos pos) {
        if (isDone()) return false;
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            BlockPos node = path.getNodePos(i);
            if (Math.abs(pos.getX() - node.getX()) <= 1 && Math.abs(pos.getZ() - node.getZ()) <= 1
                    && pos.getY() >= node.getY() - 1 && pos.getY() <= node.getY() + height()) return true;
        }
        return false;
    }

    // Plans the way to the same target again from where the mob stands, on its next tick.
    public void recomputePath() {
        recompute = true;
    }

    // Heads for the next node; a node counts as reached within half a block across and one block up or down.
    // A way along which the mob gets less than a block in 100 ticks is dropped.
    public void tick() {
        if (recompute && !isDone()) moveTo(createPath(targetPos, reachRange), speedModifier);
        recompute = false;
        if (isDone()) {
            lastCheckPos = null;
            return;
        }
        if (lastCheckPos == null || ++ticksSinceCheck >= 100) {
            if (lastCheckPos != null && mob.position().distanceToSqr(lastCheckPos) < 1.0) {
                stop();
                lastCheckPos = null;
                return;
            }
            lastCheckPos = mob.position();
            ticksSinceCheck = 0;
        }
        Vec3 next = Vec3.atBottomCenterOf(path.getNextNodePos());
        double dx = next.x - mob.getX();
        double dz = next.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (isDone()) return;
            next = Vec3.atBottomCenterOf(path.getNextNodePos());
        }
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }
}
