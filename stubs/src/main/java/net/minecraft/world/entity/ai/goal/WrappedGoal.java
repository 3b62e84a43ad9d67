// Stands in for the host's WrappedGoal.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
