// Stands in for the host's SoundSource.
package net.minecraft.sounds;

public class SoundSource {
}
