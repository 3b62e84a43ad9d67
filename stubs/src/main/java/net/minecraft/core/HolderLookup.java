// Stands in for the host's HolderLookup.
package net.minecraft.core;

public class HolderLookup {
}
