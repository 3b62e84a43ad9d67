// Stands in for the host's Registry.
package net.minecraft.core;

public class Registry<T> {
}
