// Stands in for the host's ItemTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Only four item tags exist here, unlike Minecraft's much longer ItemTags.
 */
public final class ItemTags {
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> PLANKS = create("planks");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
