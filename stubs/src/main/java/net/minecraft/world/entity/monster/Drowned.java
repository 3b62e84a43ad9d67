// Stands in for the host's Drowned.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    // A drowned goes after targets in water, or any target at night or when it is not in water itself.
    public boolean okTarget(LivingEntity target) {
        return target != null && (!level().isDay() || target.isInWater());
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
