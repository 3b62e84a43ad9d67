// Stands in for the host's DustColorTransitionOptions.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f fromColor;
    private final Vector3f toColor;
    private final float scale;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        // Stored as given; the host clamps scale into 0.01 to 4.0.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }

    public Vector3f getFromColor() {
        return fromColor;
    }

    public Vector3f getToColor() {
        return toColor;
    }

    public float getScale() {
        return scale;
    }
}
