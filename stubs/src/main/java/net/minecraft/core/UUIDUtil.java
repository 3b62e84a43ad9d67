// Stands in for the host's UUIDUtil.
package net.minecraft.core;

public class UUIDUtil {
}
