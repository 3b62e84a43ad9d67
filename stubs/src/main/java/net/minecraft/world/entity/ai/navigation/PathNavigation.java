// Stands in for the host's PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

// Walks the mob straight toward its target: the path is the line of blocks from the mob to the target.
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        int steps = Math.max(Math.abs(target.getX() - start.getX()), Math.abs(target.getZ() - start.getZ()));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node(Mth.floor(Mth.lerp(t, start.getX(), target.getX()) + 0.5),
                    Mth.floor(Mth.lerp(t, start.getY(), target.getY()) + 0.5),
                    Mth.floor(Mth.lerp(t, start.getZ(), target.getZ()) + 0.5)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, target, true);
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

    // Heads for the next node; a node counts as reached within half a block across and one block up or down.
    public void tick() {
        if (isDone()) return;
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
