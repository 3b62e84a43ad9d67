// Stands in for the host's NodeEvaluator.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
