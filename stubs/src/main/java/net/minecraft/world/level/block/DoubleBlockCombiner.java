// Stands in for the host's DoubleBlockCombiner.
package net.minecraft.world.level.block;

public class DoubleBlockCombiner {
}
