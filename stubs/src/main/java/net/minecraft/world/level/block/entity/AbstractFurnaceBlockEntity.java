// Stands in for the host's AbstractFurnaceBlockEntity.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity {
}
