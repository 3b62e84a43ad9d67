// Stands in for the host's WalkNodeEvaluator.
package net.minecraft.world.level.pathfinder;

// Judges blocks for a mob that walks on the ground.
public class WalkNodeEvaluator extends NodeEvaluator {
}
