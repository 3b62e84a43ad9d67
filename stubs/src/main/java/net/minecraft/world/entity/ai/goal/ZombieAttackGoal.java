// Stands in for the host's ZombieAttackGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Zombie;

// The melee chase of a zombie: it raises its arms while attacking.
public class ZombieAttackGoal extends MeleeAttackGoal {
    private final Zombie zombie;

    public ZombieAttackGoal(Zombie zombie, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        super(zombie, speedModifier, followingTargetEvenIfNotSeen);
        this.zombie = zombie;
    }

    @Override
    public void start() {
        super.start();
        zombie.setAggressive(true);
    }

    @Override
    public void stop() {
        super.stop();
        zombie.setAggressive(false);
    }
}
