// Stands in for the host's NeoForgeRegistries.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
