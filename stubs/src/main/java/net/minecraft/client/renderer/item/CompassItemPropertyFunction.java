// Stands in for the host's CompassItemPropertyFunction.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A compass needle: the turn toward the target, as a fraction of a full turn; it spins without one. */
public class CompassItemPropertyFunction implements ClampedItemPropertyFunction {
    private final CompassTarget compassTarget;

    public CompassItemPropertyFunction(CompassTarget compassTarget) {
        this.compassTarget = compassTarget;
    }

    @Override
    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        if (level == null || entity == null) return 0.0f;
        GlobalPos target = compassTarget.getPos(level, stack, entity);
        if (target == null || !target.dimension().equals(level.dimension())) {
            // Without a target, the needle spins steadily at one turn per 64 game ticks, offset by
            // the seed, where the game's compass wobbles at random.
            return Math.floorMod(level.getGameTime() + seed, 64L) / 64.0f;
        }
        double toTarget = Math.atan2(target.pos().getZ() + 0.5 - entity.getZ(), target.pos().getX() + 0.5 - entity.getX())
                / (Math.PI * 2);
        double facing = entity.getYRot() / 360.0;
        double turn = 0.5 - (facing - 0.25 - toTarget);
        return (float) (turn - Math.floor(turn));
    }

    @FunctionalInterface
    public interface CompassTarget {
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
