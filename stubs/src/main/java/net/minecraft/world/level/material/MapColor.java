// Stands in for the host's MapColor.
package net.minecraft.world.level.material;

public class MapColor {
}
