// Stands in for the host's TagKey.
package net.minecraft.tags;

public class TagKey<T> {
}
