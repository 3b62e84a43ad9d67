// Stands in for the host's ProjectileUtil.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
