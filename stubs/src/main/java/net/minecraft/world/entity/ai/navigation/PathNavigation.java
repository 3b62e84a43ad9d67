// Stands in for the host's PathNavigation.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
