// Stands in for the host's PathfinderMob.
package net.minecraft.world.entity;

public class PathfinderMob {
}
