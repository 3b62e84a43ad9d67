// Stands in for the host's PathFinder.
package net.minecraft.world.level.pathfinder;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

// Searches a path for a mob to one of several targets, visiting at most maxVisitedNodes nodes.
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    @Nullable
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
                         float searchDepthMultiplier) {
        throw new UnsupportedOperationException("not written yet");
    }
}
