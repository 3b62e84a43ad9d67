// Stands in for the host's Registries.
package net.minecraft.core.registries;

public class Registries {
}
