// Stands in for the host's CraftingTableBlock.
package net.minecraft.world.level.block;

public class CraftingTableBlock {
}
