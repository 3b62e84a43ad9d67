// Stands in for the host's renderers of its own living creatures: one plain renderer for them all.
package launcher;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Draws no body of its own, only its layers; its model, which the layers draw, is one box of the creature's size. */
final class PlainRenderer extends LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> {
    PlainRenderer(EntityRendererProvider.Context context, EntityType<?> type) {
        super(context, box(type.getDimensions().width() * 16, type.getDimensions().height() * 16), 0.5f);
    }

    private static EntityModel<LivingEntity> box(float width, float height) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().addBox(-width / 2, 24 - height, -width / 2,
                width, height, width), PartPose.ZERO);
        ModelPart root = LayerDefinition.create(mesh, 64, 32).bakeRoot();
        return new HierarchicalModel<>() {
            @Override
            public ModelPart root() {
                return root;
            }

            // Poses nothing, so the box never moves, unlike the host's living models, which set
            // limb and head angles on each frame.
            @Override
            public void setupAnim(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch) {
            }
        };
    }

    @Override
    public ResourceLocation getTextureLocation(LivingEntity entity) {
        return ResourceLocation.withDefaultNamespace("textures/entity/" + EntityType.getKey(entity.getType()).getPath() + ".png");
    }

    @Override
    protected RenderType getRenderType(LivingEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return null;
    }
}
