// Stands in for the host's BlockEntity.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
