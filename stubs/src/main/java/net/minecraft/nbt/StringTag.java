// Stands in for the host's StringTag.
package net.minecraft.nbt;

public class StringTag {
}
