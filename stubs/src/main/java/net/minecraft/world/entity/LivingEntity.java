// Stands in for the host's LivingEntity.
package net.minecraft.world.entity;

public class LivingEntity {
}
