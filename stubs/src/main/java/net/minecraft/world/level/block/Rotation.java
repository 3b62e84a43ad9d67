// Stands in for the host's Rotation.
package net.minecraft.world.level.block;

public class Rotation {
}
