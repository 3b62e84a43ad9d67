// Stands in for the host's ItemProperties.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Model predicates by item and name. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name,
                                                       ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
        return property;
    }

    /**
     * Looks only at per-item entries, while the game first checks the properties shared by every
     * item, such as damage.
     */
    public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }
}
