/*
 * On the server, moves ground items touching a unit's slightly enlarged box into its container,
 * taking as much of each stack as fits; tick limits this to one sweep in five ticks.
 */
package dev.obriro.colony;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Shared item pickup for colony units with an inventory. */
public final class CoreItemPickup {
    private CoreItemPickup() {}

    /** Collects nearby items every fifth tick, staggered by entity id. */
    public static void tick(Mob unit, SimpleContainer inventory) {
        // Adding the id staggers units across the five ticks, and floorMod keeps the result in
        // 0..4; for example, tick 3 plus id 7 is 10, so this unit sweeps.
        if (Math.floorMod(unit.tickCount + unit.getId(), 5) != 0) return;
        collect(unit, inventory);
    }

    public static void collect(Mob unit, SimpleContainer inventory) {
        if (!(unit.level() instanceof ServerLevel level)) return;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                unit.getBoundingBox().inflate(1.25), candidate -> candidate.isAlive()
                && !candidate.hasPickUpDelay() && !candidate.getItem().isEmpty())) {
            ItemStack original = item.getItem();
            // A copy is offered so the entity's stack stays unchanged until the count taken is
            // known; 10 offered with 3 returned means 7 taken.
            ItemStack remainder = inventory.addItem(original.copy());
            int accepted = original.getCount() - remainder.getCount();
            if (accepted <= 0) continue;
            // Standing is told before the item entity changes, so it still sees the full original
            // stack.
            ColonyStanding.pickedUp(unit, item, original, accepted);
            unit.take(item, accepted);
            if (remainder.isEmpty()) item.discard();
            else item.setItem(remainder);
        }
    }
}
