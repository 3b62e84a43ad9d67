// Stands in for the host's ModelLayers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation CHEST = main("chest");
    public static final ModelLayerLocation DOUBLE_CHEST_LEFT = main("double_chest_left");
    public static final ModelLayerLocation DOUBLE_CHEST_RIGHT = main("double_chest_right");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation SKELETON_INNER_ARMOR = layer("skeleton", "inner_armor");
    public static final ModelLayerLocation SKELETON_OUTER_ARMOR = layer("skeleton", "outer_armor");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = layer("zombie", "inner_armor");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = layer("zombie", "outer_armor");

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    /**
     * Unlike the host's class, layers are not recorded in a set here, so a repeated layer is never
     * rejected.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
