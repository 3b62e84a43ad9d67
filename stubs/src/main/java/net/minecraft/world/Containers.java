// Stands in for the host's Containers.
package net.minecraft.world;

public class Containers {
}
