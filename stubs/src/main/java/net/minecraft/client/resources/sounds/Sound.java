// Stands in for the host's Sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** One sound file entry of a sound event. */
public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    /**
     * Fixed floats here, while the game's Sound keeps volume and pitch as sampled values.
     */
    private final float volume, pitch;
    private final int weight;

    public Sound(ResourceLocation location, float volume, float pitch, int weight) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public Sound getSound(RandomSource random) {
        return this;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
