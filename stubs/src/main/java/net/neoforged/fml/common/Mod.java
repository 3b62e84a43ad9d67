// Stands in for the host's Mod.
package net.neoforged.fml.common;

public @interface Mod {
}
