// Stands in for the host's BedBlock.
package net.minecraft.world.level.block;

public class BedBlock {
}
