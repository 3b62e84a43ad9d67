/*
 * Adds two things to the zombie melee chase. There is a gap of HIT_TICKS game ticks between hits,
 * on top of the vanilla cooldown. The mob also jumps once the next hit is at most JUMP_LEAD ticks
 * away, and a normal attack check is run again after it lands.
 */
package dev.obriro.entity.ai;

import dev.obriro.entity.CoreBruteEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;

/** Vanilla's zombie melee chase, with a jump timed to come just before the next hit is due. */
public final class CoreBruteAttackGoal extends ZombieAttackGoal {
    public static final int JUMP_LEAD = 7;
    public static final int HIT_TICKS = 20;

    private final CoreBruteEntity brute;
    private long nextHitAt;
    private boolean jumped;

    public CoreBruteAttackGoal(CoreBruteEntity brute) {
        super(brute, 1.0, false);
        this.brute = brute;
    }

    @Override
    public void start() {
        super.start();
        jumped = false;
    }

    @Override
    protected boolean isTimeToAttack() {
        // A hit needs both the vanilla cooldown and nextHitAt to have passed.
        return super.isTimeToAttack() && mob.level().getGameTime() >= nextHitAt;
    }

    @Override
    protected void resetAttackCooldown() {
        jumped = false;
        super.resetAttackCooldown();
        // For example, a hit at game time 100 blocks the next one until 120, so a jump may start
        // from 113.
        nextHitAt = mob.level().getGameTime() + HIT_TICKS;
    }

    private long ticksToHit() {
        // The remaining wait is the longer of the two gates.
        return Math.max(getTicksUntilNextAttack(), nextHitAt - mob.level().getGameTime());
    }

    /**
     * Besides the state checks, this needs 1.3 blocks of free space above the bounding box.
     */
    private boolean canJump() {
        return mob.onGround() && !mob.isInWater() && !mob.isInLava() && !mob.onClimbable() && !mob.isPassenger()
                && mob.level().noCollision(mob, mob.getBoundingBox().expandTowards(0.0, 1.3, 0.0));
    }

    @Override
    protected void checkAndPerformAttack(LivingEntity target) {
        if (brute.critical(target)) {
            // In a critical state the brute attacks normally, without jumping.
            super.checkAndPerformAttack(target);
            return;
        }
        if (!mob.onGround()) {
            if (!jumped) {
                // Airborne without having jumped for this hit: attack as usual.
                super.checkAndPerformAttack(target);
            }
            return;
        }
        // Back on the ground after its jump: the flag is cleared and the usual attack check runs
        // at once.
        if (jumped) {
            jumped = false;
            super.checkAndPerformAttack(target);
            return;
        }
        if (ticksToHit() <= JUMP_LEAD && brute.nearForAJump(target) && mob.getSensing().hasLineOfSight(target) && canJump()) {
            mob.getJumpControl().jump();
            jumped = true;
            return;
        }
        super.checkAndPerformAttack(target);
    }

}
