// Stands in for the host's ZombieAttackGoal.
package net.minecraft.world.entity.ai.goal;

public class ZombieAttackGoal {
}
