// Stands in for the host's PathNavigationRegion.
package net.minecraft.world.level;

public class PathNavigationRegion {
}
