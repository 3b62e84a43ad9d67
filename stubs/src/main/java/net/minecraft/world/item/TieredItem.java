// Stands in for the host's TieredItem.
package net.minecraft.world.item;

/**
 * Unlike the game, this has no repair or enchantability overrides.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }
}
