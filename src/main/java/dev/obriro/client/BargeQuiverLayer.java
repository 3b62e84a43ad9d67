/*
 * Draws a quiver model on the Barge as an extra render layer. createQuiverLayer builds the mesh
 * that must be registered under BARGE_QUIVER_LAYER so the constructor can bake it. Each frame,
 * render draws the baked part with the entity texture, then draws it again with an emissive pass
 * unless the barge is withering.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Hangs the quiver off the Barge's back: baked as its own model layer and attached to the body part,
 * with a glow pass while the barge is not withering.
 */
public final class BargeQuiverLayer extends RenderLayer<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> {

    /**
     * Key that links createQuiverLayer's definition to the bake in the constructor, so
     * registration must pair this exact location with that method.
     */
    public static final ModelLayerLocation BARGE_QUIVER_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("core_colony", "barge"), "quiver");

    /**
     * Shared by every layer instance; the eyes render type draws BargeRenderer.GLOW as an emissive
     * pass.
     */
    private static final RenderType GLOW = RenderType.eyes(BargeRenderer.GLOW);

    private final ModelPart quiver;

    public BargeQuiverLayer(RenderLayerParent<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> parent,
                            EntityModelSet models) {
        super(parent);
        // Looks up the part by the name used in createQuiverLayer; the "arrows" child is drawn
        // together with it.
        quiver = models.bakeLayer(BARGE_QUIVER_LAYER).getChild("quiver");
    }

    /** 64x32 layer: the quiver (tilted on its Z axis) and a child part holding the arrows. */
    public static LayerDefinition createQuiverLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset puts the pivot on the back, and the Z rotation of 0.55 radians (about 31.5
        // degrees) slants the quiver.
        PartDefinition quiver = mesh.getRoot().addOrReplaceChild("quiver",
                CubeListBuilder.create()
                        .texOffs(48, 16).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 6.0F, 3.0F),
                PartPose.offsetAndRotation(1.0F, 5.5F, 2.0F, 0.0F, 0.0F, 0.55F));
        quiver.addOrReplaceChild("arrows",
                CubeListBuilder.create()
                        .texOffs(48, 25).addBox(-1.5F, -1.0F, 0.5F, 3.0F, 1.0F, 2.0F)
                        .texOffs(60, 25).addBox(0.5F, -3.0F, 1.5F, 1.0F, 2.0F, 1.0F)
                        .texOffs(60, 28).addBox(-1.5F, -2.0F, 1.5F, 1.0F, 1.0F, 1.0F)
                        .texOffs(60, 30).addBox(-1.5F, -2.0F, 0.5F, 1.0F, 1.0F, 1.0F),
                PartPose.ZERO);
        // The 64x32 size fits the last box exactly: the 1x1x1 box at (60, 30) spans u 60 to 64 and
        // v 30 to 32.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, CoreBargeEntity barge,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Skipping here hides both passes, so the glow cannot show on an invisible barge.
        if (barge.isInvisible()) {
            return;
        }
        pose.pushPose();
        // Follow the body part's transform so the quiver moves with the torso.
        getParentModel().body.translateAndRotate(pose);
        // A whiteness of 0 still lets the overlay show the red hurt tint.
        quiver.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(barge))), light,
                LivingEntityRenderer.getOverlayCoords(barge, 0.0F));
        if (!ColonyWithering.withering(barge)) {
            // 0xF00000 packs sky light 240 in the upper half with zero block light, and NO_OVERLAY
            // keeps the glow from taking the hurt tint.
            quiver.render(pose, buffers.getBuffer(GLOW), 0xF00000, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }
}
