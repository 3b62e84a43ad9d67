// Stands in for the host's WalkNodeEvaluator.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator {
}
