// Stands in for the host's ItemParticleOption.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
