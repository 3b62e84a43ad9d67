// Stands in for the host's BlockEntityType.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
