// Stands in for the host's Arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The plain arrow. */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        // The weapon is ignored here, while Minecraft keeps it for its enchantments.
        super(EntityType.ARROW, owner, level, pickup);
    }
}
