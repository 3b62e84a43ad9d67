// Stands in for the host's Blocks.
package net.minecraft.world.level.block;

public class Blocks {
}
