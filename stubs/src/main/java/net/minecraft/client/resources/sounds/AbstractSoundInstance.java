// Stands in for the host's AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
