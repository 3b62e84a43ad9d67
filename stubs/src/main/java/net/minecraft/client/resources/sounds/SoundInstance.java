// Stands in for the host's SoundInstance.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
