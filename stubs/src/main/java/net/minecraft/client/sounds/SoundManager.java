// Stands in for the host's SoundManager.
package net.minecraft.client.sounds;

public class SoundManager {
}
