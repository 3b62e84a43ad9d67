package dev.obriro.item;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** An item that washing turns into another item. */
public class WashableItem extends Item {

    /** The washed item; read only when washing, since the field behind it is assigned later. */
    private final Supplier<Item> washed;

    public WashableItem(Supplier<Item> washed, Item.Properties properties) {
        super(properties);
        this.washed = washed;
    }
}
