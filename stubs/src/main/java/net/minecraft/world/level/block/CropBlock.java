// Stands in for the host's CropBlock.
package net.minecraft.world.level.block;

public class CropBlock {
}
