// Stands in for the host's Goal.
package net.minecraft.world.entity.ai.goal;

public class Goal {
}
