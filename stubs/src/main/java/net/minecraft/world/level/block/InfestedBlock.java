// Stands in for the host's InfestedBlock.
package net.minecraft.world.level.block;

public class InfestedBlock {
}
