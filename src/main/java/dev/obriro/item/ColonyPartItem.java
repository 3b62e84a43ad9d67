package dev.obriro.item;

import net.minecraft.world.item.Item;

/** A plain colony crafting part. */
public class ColonyPartItem extends Item {

    public ColonyPartItem(Item.Properties properties) {
        super(properties);
    }
}
