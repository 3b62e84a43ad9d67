// Stands in for the host's Vec3i.
package net.minecraft.core;

public class Vec3i {
}
