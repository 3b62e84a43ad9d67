// Stands in for the host's Holder.
package net.minecraft.core;

public class Holder<T> {
}
