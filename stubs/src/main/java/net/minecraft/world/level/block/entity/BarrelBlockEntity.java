// Stands in for the host's BarrelBlockEntity.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity {
}
