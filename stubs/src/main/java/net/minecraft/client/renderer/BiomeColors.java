// Stands in for the host's BiomeColors.
package net.minecraft.client.renderer;

public class BiomeColors {
}
