// Stands in for the host's LeavesBlock.
package net.minecraft.world.level.block;

public class LeavesBlock {
}
