// Stands in for the host's BaseFireBlock.
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
