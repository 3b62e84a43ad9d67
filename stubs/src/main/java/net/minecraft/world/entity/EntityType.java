// Stands in for the host's EntityType.
package net.minecraft.world.entity;

public class EntityType<T> {
}
