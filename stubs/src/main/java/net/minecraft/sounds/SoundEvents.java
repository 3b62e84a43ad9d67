// Stands in for the host's SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {
}
