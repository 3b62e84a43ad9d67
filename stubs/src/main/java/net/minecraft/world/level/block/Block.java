// Stands in for the host's Block.
package net.minecraft.world.level.block;

public class Block {
}
