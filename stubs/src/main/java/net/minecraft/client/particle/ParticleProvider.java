// Stands in for the host's ParticleProvider.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
