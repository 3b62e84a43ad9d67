// Stands in for the host's WeighedSoundEvents.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
