// Stands in for the host's GlobalPos.
package net.minecraft.core;

public class GlobalPos {
}
