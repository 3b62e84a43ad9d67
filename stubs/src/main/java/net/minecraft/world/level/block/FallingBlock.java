// Stands in for the host's FallingBlock.
package net.minecraft.world.level.block;

public class FallingBlock {
}
