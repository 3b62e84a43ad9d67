// Stands in for the host's JadeIds.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only two ids; Jade's class holds many more.
 */
public final class JadeIds {
    public static final ResourceLocation CORE_OBJECT_NAME = ResourceLocation.fromNamespaceAndPath("jade", "object_name");
    public static final ResourceLocation CORE_ROOT_ICON = ResourceLocation.fromNamespaceAndPath("jade", "root_icon");

    private JadeIds() {
    }
}
