// Stands in for the host's Direction.
package net.minecraft.core;

public class Direction {
}
