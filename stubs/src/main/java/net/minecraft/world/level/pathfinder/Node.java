// Stands in for the host's Node.
package net.minecraft.world.level.pathfinder;

public class Node<T> {
}
