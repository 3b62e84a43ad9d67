// Stands in for the host's Tag.
package net.minecraft.nbt;

public class Tag {
}
