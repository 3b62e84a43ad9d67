// Stands in for the host's ShulkerBullet.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Neither moves by itself nor seeks a target as Minecraft's does.
 */
public class ShulkerBullet extends Projectile {
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
