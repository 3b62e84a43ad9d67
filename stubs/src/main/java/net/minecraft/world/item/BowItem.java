// Stands in for the host's BowItem.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    public static float getPowerForTime(int useTicks) {
        float drawn = useTicks / 20.0F;
        drawn = (drawn * drawn + drawn * 2.0F) / 3.0F;
        return Math.min(drawn, 1.0F);
    }
}
