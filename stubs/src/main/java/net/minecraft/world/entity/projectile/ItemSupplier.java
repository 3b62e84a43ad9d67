// Stands in for the host's ItemSupplier.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
