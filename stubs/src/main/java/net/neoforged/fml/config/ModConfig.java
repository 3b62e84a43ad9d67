// Stands in for the host's ModConfig.
package net.neoforged.fml.config;

public class ModConfig {
}
