package dev.obriro.colony;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** The ground navigation of colony units; it keeps the narrow-passage scan of its path. */
public class CoreGroundNavigation extends GroundPathNavigation {
    /** Scan cache for {@link CoreNarrowPassage}. */
    final CoreNarrowPassage.Ahead passageAhead = new CoreNarrowPassage.Ahead();

    public CoreGroundNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** Index of the first node the unit walks to on this path, past the nodes it stands on. */
    public int firstWalkingNode(Path path) {
        throw new UnsupportedOperationException("not written yet");
    }
}
