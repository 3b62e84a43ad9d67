package dev.obriro.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The Colony Lens, a creative debug tool that reads out colony state. */
public class ColonyLensItem extends Item {

    public ColonyLensItem(Item.Properties properties) {
        super(properties);
    }

    /** Whether the player holds a Colony Lens in either hand. */
    public static boolean holding(Player player) {
        return player.getMainHandItem().getItem() instanceof ColonyLensItem
                || player.getOffhandItem().getItem() instanceof ColonyLensItem;
    }
}
