// Stands in for the host's Projectile.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
