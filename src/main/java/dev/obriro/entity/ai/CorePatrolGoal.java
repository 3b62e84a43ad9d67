/*
 * Sends an idle core-linked unit to a reachable spot around its core through the mob's navigation.
 * canUse screens out guards, units with targets, jobs, cargo, biomass or spore work, and units
 * with a death-rush target. It also screens out units whose core is incubating, except barges. It
 * then makes a position-dependent random roll and stores a destination, which start hands to the
 * navigator. canContinueToUse repeats the screening, and stop clears the destination.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SporeCompat;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

/** Sends idle colony units wandering around their core and brings strays back. */
public final class CorePatrolGoal extends Goal {
    private static final int DOME_RADIUS = 8;
    private static final int PATROL_RADIUS = 6;
    /**
     * 81 is 9 squared, so more than nine blocks from the core horizontally counts as outside the
     * dome.
     */
    private static final double RETURN_DISTANCE_SQR = 81.0;
    /**
     * 100 is 10 squared, the horizontal radius of the site checked by excluded.
     */
    private static final double SITE_RADIUS_SQR = 100.0;

    private final Mob mob;
    private BlockPos destination;

    public CorePatrolGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Guards don't patrol.
        if (ColonySubCores.isGuard(mob)) return false;
        // Units seeking biomass are left to that task.
        if (ColonyBiomass.seeking(mob)) return false;
        // Units busy with spores don't patrol.
        if (SporeCompat.busy(mob)) return false;
        if (mob.getTarget() != null || !(mob instanceof CoreLinked linked) || !(mob.level() instanceof ServerLevel level)) return false;
        Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
        if (core.isEmpty() || (core.get().phase() == ColonyPhase.INCUBATION && !pausedGuard(core.get()))
                || busy(core.get())
                || ColonyDeathRush.target(level, mob, core.get()) != null) return false;
        boolean inSite = excluded(core.get(), mob.blockPosition());
        boolean outsideDome = !constructing(core.get())
                && horizontalDistanceSqr(mob.blockPosition(), core.get().getBlockPos()) > RETURN_DISTANCE_SQR;
        // Inside the site the unit leaves on a reducedTickDelay(10) roll. Outside the dome it
        // always leaves. Otherwise a rarer reducedTickDelay(80) roll gives occasional wandering.
        if (inSite ? mob.getRandom().nextInt(reducedTickDelay(10)) != 0
                : outsideDome ? false : mob.getRandom().nextInt(reducedTickDelay(80)) != 0) return false;
        destination = findInteriorDestination(level, core.get(), outsideDome || inSite);
        return destination != null;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal also ends when navigation reports done, meaning the unit arrived or has no
        // path.
        if (destination == null || mob.getTarget() != null || mob.getNavigation().isDone()
                || ColonyBiomass.seeking(mob) || SporeCompat.busy(mob)
                || !(mob instanceof CoreLinked linked) || !(mob.level() instanceof ServerLevel level)) return false;
        // Repeats canUse's core checks without the random roll, so the goal ends as soon as the
        // core is gone, busy or in a blocked phase.
        return linked.obriRo$getCore(level).map(core -> (core.phase() != ColonyPhase.INCUBATION || pausedGuard(core))
                && !busy(core) && ColonyDeathRush.target(level, mob, core) == null).orElse(false);
    }

    /**
     * Ignores the core; only barges pass, which lets them patrol through incubation.
     */
    private boolean pausedGuard(CoreBlockEntity core) {
        // Barges keep patrolling during incubation.
        return mob instanceof CoreBargeEntity;
    }

    @Override
    public void start() {
        // The x and z are offset by 0.5 to aim at the block centre.
        mob.getNavigation().moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, 1.0D);
    }

    @Override
    public void stop() {
        // With no destination, canContinueToUse fails until canUse picks a new one.
        destination = null;
    }

    private boolean busy(CoreBlockEntity core) {
        // && binds tighter than ||, so each instanceof clause is its own alternative. A claimed
        // job, a non-empty barge or brute inventory, or either one still seeking work makes the
        // unit busy.
        return core.claimedJob(mob).isPresent()
                || mob instanceof CoreBargeEntity barge && !barge.inventory().isEmpty()
                || mob instanceof CoreBruteEntity brute && (!brute.inventory().isEmpty() || brute.seekingWork())
                || mob instanceof CoreBargeEntity seekingBarge && seekingBarge.seekingWork();
    }

    private BlockPos findInteriorDestination(ServerLevel level, CoreBlockEntity coreEntity, boolean returning) {
        BlockPos core = coreEntity.getBlockPos();
        boolean constructing = constructing(coreEntity);
        // Past 48 blocks the unit skips sampling and heads for the column above the core, unless
        // the core is constructing.
        if (!constructing && returning && horizontalDistanceSqr(mob.blockPosition(), core) > 48.0 * 48.0) {
            BlockPos nearCore = findStandable(level, core.above());
            if (nearCore != null) return nearCore;
        }
        // Tries up to 12 offsets in a 65-by-65 square and keeps only those inside the 32-block
        // circle. For example, x=30, z=20 gives 1300 > 1024 and is skipped. A kept point must be
        // standable, outside the excluded site and reachable.
        for (int attempt = 0; attempt < 12; attempt++) {
            int radius = 32;
            int x = mob.getRandom().nextInt(radius * 2 + 1) - radius;
            int z = mob.getRandom().nextInt(radius * 2 + 1) - radius;
            if (x * x + z * z > radius * radius) continue;
            BlockPos candidate = findStandable(level, core.offset(x, 1, z));
            if (candidate == null || excluded(coreEntity, candidate)) continue;
            Path path = mob.getNavigation().createPath(candidate, 0);
            if (path != null && path.canReach()) return candidate;
        }
        // During construction the fallback is null, which makes canUse return false.
        return constructing ? null : findStandable(level, core.above());
    }

    private static boolean constructing(CoreBlockEntity core) {
        // True from AWAKENING onward until the initial sphere reaches COMPLETE.
        return core.phase().number() >= ColonyPhase.AWAKENING.number()
                && core.initialSphere().stage() != ColonyInitialSphere.Stage.COMPLETE;
    }

    private static boolean excluded(CoreBlockEntity core, BlockPos pos) {
        // Inside ten blocks, a spot is barred while the core is constructing or when it lies below
        // the core; farther spots are never barred.
        if (horizontalDistanceSqr(pos, core.getBlockPos()) > SITE_RADIUS_SQR) return false;
        return constructing(core) || pos.getY() < core.getBlockPos().getY();
    }

    private BlockPos findStandable(ServerLevel level, BlockPos origin) {
        // Scans from six blocks above the origin down to six below and returns the highest spot
        // where the unit can stand, or null.
        for (int up = PATROL_RADIUS; up >= -PATROL_RADIUS; up--) {
            BlockPos candidate = origin.offset(0, up, 0);
            if (CoreMovement.canStandForWork(mob, candidate)) return candidate.immutable();
        }
        return null;
    }

    private static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }
}
