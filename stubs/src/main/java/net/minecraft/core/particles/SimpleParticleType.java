// Stands in for the host's SimpleParticleType.
package net.minecraft.core.particles;

public interface SimpleParticleType {
}
