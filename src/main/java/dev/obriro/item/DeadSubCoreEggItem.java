package dev.obriro.item;

import net.minecraft.world.item.Item;

/** The remains of a broken SubCore egg. */
public class DeadSubCoreEggItem extends Item {

    public DeadSubCoreEggItem(Item.Properties properties) {
        super(properties);
    }
}
