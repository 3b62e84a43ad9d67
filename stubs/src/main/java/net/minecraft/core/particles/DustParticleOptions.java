// Stands in for the host's DustParticleOptions.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }

    public Vector3f getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }

    // Printed as the host writes particle options in a command: the type, then its colour and scale.
    @Override
    public String toString() {
        return getType() + " " + color.x() + " " + color.y() + " " + color.z() + " " + scale;
    }
}
