// Stands in for the host's GrassColor.
package net.minecraft.world.level;

public class GrassColor {
}
