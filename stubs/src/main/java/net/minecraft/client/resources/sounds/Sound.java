// Stands in for the host's Sound.
package net.minecraft.client.resources.sounds;

public class Sound {
}
