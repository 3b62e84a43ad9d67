// Stands in for the host's Weighted.
package net.minecraft.client.sounds;

public class Weighted<T> {
}
