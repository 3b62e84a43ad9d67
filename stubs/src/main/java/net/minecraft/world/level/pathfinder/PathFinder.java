// Stands in for the host's PathFinder.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
