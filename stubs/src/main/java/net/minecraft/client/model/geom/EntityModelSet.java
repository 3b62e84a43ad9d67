// Stands in for the host's EntityModelSet.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The layer definitions known by location; baking makes a fresh part tree each time. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** A set holding the host's own layers that the mod bakes. */
    public static EntityModelSet vanilla() {
        // Holds only these layers, so baking any other location throws here.
        EntityModelSet set = new EntityModelSet();
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0f), 64, 64);
        LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5f), 0.0f), 64, 32);
        LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0f), 0.0f), 64, 32);
        // Player and skeleton share the plain humanoid body here, where the game gives the player
        // extra sleeve, jacket and trouser layers and the skeleton thin two-pixel limbs on a 64x32
        // texture.
        for (String model : new String[] {"player", "zombie", "skeleton"}) {
            set.register(new ModelLayerLocation(net.minecraft.resources.ResourceLocation.withDefaultNamespace(model), "main"), humanoid);
            set.register(new ModelLayerLocation(net.minecraft.resources.ResourceLocation.withDefaultNamespace(model), "inner_armor"), inner);
            set.register(new ModelLayerLocation(net.minecraft.resources.ResourceLocation.withDefaultNamespace(model), "outer_armor"), outer);
        }
        set.register(ModelLayers.CHEST, chest(1, 14));
        set.register(ModelLayers.DOUBLE_CHEST_LEFT, chest(0, 15));
        set.register(ModelLayers.DOUBLE_CHEST_RIGHT, chest(1, 15));
        return set;
    }

    /** Chest bottom, lid and lock; x0 and width in pixels pick the single chest or a half. */
    private static LayerDefinition chest(float x0, float width) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 19).addBox(x0, 0, 1, width, 10, 14), PartPose.ZERO);
        root.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(0, 0).addBox(x0, 0, 0, width, 5, 14),
                PartPose.offset(0, 9, 1));
        float lockX = width == 14 ? 7 : x0 == 0 ? 15 : 0;
        root.addOrReplaceChild("lock", CubeListBuilder.create().texOffs(0, 0).addBox(lockX - 1, -2, 14, width == 14 ? 2 : 1, 4, 1),
                PartPose.offset(0, 8, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public boolean has(ModelLayerLocation location) {
        return roots.containsKey(location);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
