package dev.obriro.entity.ai;

import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreTurretEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Targets the nearest visible threat and gives up on foes the unit cannot reach or hit. */
public final class CoreNearestTargetGoal extends TargetGoal {
    private final int randomInterval;
    private int unseen;

    /** Ticks without hitting or closing in on a target before the unit gives up on it. */
    static final int STALL_TICKS = 300;
    /** How long a given-up target stays ignored. */
    static final int GIVE_UP_TICKS = 1200;
    /** Closing within this many blocks counts as progress. */
    private static final double PROGRESS_EPSILON = 1.5;
    private LivingEntity engaged;
    private long engagedSince;
    private double closest;

    public CoreNearestTargetGoal(Mob mob, int randomInterval) {
        // Neither sight nor reach is checked by the base goal; CoreTargeting decides visibility
        // instead.
        super(mob, false, false);
        // Clamped to at least 1 because the value ends up as a Random.nextInt bound, which must be
        // positive.
        this.randomInterval = Math.max(1, randomInterval);
    }

    @Override
    public boolean canUse() {
        // Scans on roughly one call in reducedTickDelay(randomInterval); an interval of 1 scans on
        // every call.
        if (mob.getRandom().nextInt(reducedTickDelay(randomInterval)) != 0 || !(mob.level() instanceof ServerLevel)) {
            return false;
        }
        // canUse only stores the candidate; start() assigns it to the mob.
        targetMob = CoreTargeting.nearestVisibleThreat(mob).orElse(null);
        // Units not allowed to fight this threat leave it alone.
        if (targetMob != null && !ColonySubCores.mayFight(mob, targetMob)) targetMob = null;
        return targetMob != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        if (current == null || !CoreTargeting.shouldAttack(mob, current) || CoreTargeting.givenUp(mob, current)) return false;
        if (CoreTargeting.canSeeThreat(mob, current)) {
            unseen = 0;
            return true;
        }
        // Allow short gaps in line of sight, but don't keep chasing a target that stays hidden.
        return ++unseen < 60;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Runs every tenth tick, so stall and give-up timing have 10-tick granularity.
        if (mob.tickCount % 10 != 0) return;
        giveUpIfStalled();
        LivingEntity current = mob.getTarget();
        LivingEntity nearest = CoreTargeting.nearestVisibleThreat(mob).orElse(null);
        if (nearest != null && !ColonySubCores.mayFight(mob, nearest)) nearest = null;
        // A valid current target is kept unless the nearest threat outranks it.
        if (current != null && current.isAlive() && CoreTargeting.shouldAttack(mob, current)
                && !CoreTargeting.givenUp(mob, current)
                && (nearest == null || !CoreTargeting.outranks(mob, nearest, current))) return;
        targetMob = nearest;
        mob.setTarget(targetMob);
    }

    /**
     * Drops a target the unit has neither hit nor closed in on for {@link #STALL_TICKS}
     * and ignores it for {@link #GIVE_UP_TICKS}.
     */
    private void giveUpIfStalled() {
        LivingEntity current = mob.getTarget();
        long now = mob.level().getGameTime();
        // Turrets are exempt from giving up. Clearing engaged makes the next target start a fresh
        // timer.
        if (current == null || mob instanceof CoreTurretEntity) {
            engaged = null;
            return;
        }
        double distance = mob.distanceTo(current);
        // A newly seen target sets the baseline time and distance; it is never judged on the first
        // check.
        if (current != engaged) {
            engaged = current;
            engagedSince = now;
            closest = distance;
            return;
        }
        // Measured on the target's own tickCount, since that is the clock its last-hurt timestamp
        // uses.
        boolean hitRecently = current.getLastHurtByMob() == mob
                && current.tickCount - current.getLastHurtByMobTimestamp() < STALL_TICKS;
        // Closing must beat the best distance by more than 1.5 blocks. With closest 10, the unit
        // must get under 8.5.
        if (hitRecently || distance < closest - PROGRESS_EPSILON) {
            engagedSince = now; // fighting or closing: healthy pursuit
            closest = Math.min(closest, distance);
            return;
        }
        // 300 ticks is 15 s at 20 ticks per second, which the message below assumes.
        if (now - engagedSince < STALL_TICKS) return;
        CoreTargeting.giveUp(mob, current, GIVE_UP_TICKS);
        UnitMind.failed(mob, "Gave up on " + current.getName().getString() + ": could not reach or hit it for 15 s");
        engaged = null;
        mob.setTarget(null);
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
        super.start();
    }
}
