// Stands in for the host's Containers.
package net.minecraft.world;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    // Drops the stack as item entities of 10 to 30 items each, spread a little around the spot.
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource random = level.random;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, x + (random.nextDouble() - 0.5) * 0.5, y,
                    z + (random.nextDouble() - 0.5) * 0.5, stack.split(random.nextInt(21) + 10));
            entity.setDeltaMovement((random.nextDouble() - 0.5) * 0.1, 0.2, (random.nextDouble() - 0.5) * 0.1);
            level.addFreshEntity(entity);
        }
    }
}
