// Stands in for the host's LivingEntityUseItemEvent.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Events of a living entity using an item over time (eating, drinking). */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    /** The stack as it was before the use finished. */
    public ItemStack getItem() {
        return item;
    }

    /** Posted after the item finished being used; the result stack is what the hand holds next. */
    public static class Finish extends LivingEntityUseItemEvent {
        private final ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, ItemStack result) {
            super(entity, item);
            this.result = result;
        }

        public ItemStack getResultStack() {
            return result;
        }
    }
}
