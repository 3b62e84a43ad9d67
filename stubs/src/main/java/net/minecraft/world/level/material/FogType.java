// Stands in for the host's FogType.
package net.minecraft.world.level.material;

public class FogType {
}
