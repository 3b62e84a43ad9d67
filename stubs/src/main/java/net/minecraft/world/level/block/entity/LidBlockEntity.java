// Stands in for the host's LidBlockEntity.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
    float getOpenNess(float partialTick);
}
