// Stands in for the host's ParticleOptions.
package net.minecraft.core.particles;

public class ParticleOptions {
}
