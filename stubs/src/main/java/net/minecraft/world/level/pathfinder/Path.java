// Stands in for the host's Path.
package net.minecraft.world.level.pathfinder;

public class Path {
}
