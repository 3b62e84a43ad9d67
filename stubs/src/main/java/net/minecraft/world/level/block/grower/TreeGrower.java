// Stands in for the host's TreeGrower.
package net.minecraft.world.level.block.grower;

public class TreeGrower {
}
