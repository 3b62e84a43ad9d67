// Stands in for the host's LongArrayTag.
package net.minecraft.nbt;

public class LongArrayTag {
}
