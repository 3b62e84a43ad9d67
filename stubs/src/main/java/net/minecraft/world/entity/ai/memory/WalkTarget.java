// Stands in for the host's WalkTarget.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
