// Stands in for the host's MoverType.
package net.minecraft.world.entity;

public class MoverType {
}
