// Stands in for the host's SkeletonRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public class SkeletonRenderer<T extends Mob> extends MobRenderer<T, SkeletonModel<T>> {
    private static final ResourceLocation SKELETON_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");
    protected final ModelLayerLocation innerArmor, outerArmor;

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        this(context, ModelLayers.SKELETON_INNER_ARMOR, ModelLayers.SKELETON_OUTER_ARMOR,
                new SkeletonModel<>(context.bakeLayer(ModelLayers.SKELETON)));
    }

    public SkeletonRenderer(EntityRendererProvider.Context context, ModelLayerLocation innerArmor,
                            ModelLayerLocation outerArmor, SkeletonModel<T> model) {
        // No armor, held-item or head layers are added; the real renderer builds its armor layer
        // from these two model layers.
        super(context, model, 0.5f);
        this.innerArmor = innerArmor;
        this.outerArmor = outerArmor;
    }

    @Override
    public ResourceLocation getTextureLocation(T skeleton) {
        return SKELETON_LOCATION;
    }
}
