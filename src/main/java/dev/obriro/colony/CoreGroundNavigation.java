package dev.obriro.colony;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/** The ground navigation of colony units; it keeps the narrow-passage scan of its path. */
public class CoreGroundNavigation extends GroundPathNavigation {
    /** Scan cache for {@link CoreNarrowPassage}. */
    final CoreNarrowPassage.Ahead passageAhead = new CoreNarrowPassage.Ahead();

    public CoreGroundNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** Follows the path only while the one-lane right of way lets the unit advance. */
    @Override
    public void tick() {
        Path path = getPath();
        if (path != null && !path.isDone() && !CoreNarrowPassage.mayAdvance(mob, path)) return;
        super.tick();
    }

    /** Index of the first node the unit walks to on this path, past the nodes it stands on. */
    public int firstWalkingNode(Path path) {
        int index = path.getNextNodeIndex();
        AABB body = mob.getBoundingBox();
        while (index < path.getNodeCount() && body.intersects(new AABB(path.getNodePos(index)))) index++;
        return index;
    }
}
