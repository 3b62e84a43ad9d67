// Stands in for the host's NbtUtils.
package net.minecraft.nbt;

public class NbtUtils {
}
