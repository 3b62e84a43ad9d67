/*
 * Draws heart and sapling entities through HeartModel, with a full-bright glow pass that pulses
 * with the heartbeat. A sub-core with a positive tree height first draws SubCoreTree. It then
 * reruns the normal living-entity render with the model limited to core and seed, raised to the
 * cage bottom and rescaled by the tree's factors. Withering swaps in the grey texture and turns
 * the glow off.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.HeartLike;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders heart and sapling entities, with an emissive glow layer. Sub-cores with a grown tree
 * draw the {@link SubCoreTree} and the scaled core on top of it.
 */
public final class HeartRenderer<T extends LivingEntity & HeartLike> extends LivingEntityRenderer<T, HeartModel<T>> {

    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/heart_tree.png");
    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/heart_tree_glow.png");
    /**
     * Used instead of TEXTURE while the entity is withering.
     */
    static final ResourceLocation GREY = ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/heart_tree_grey.png");

    /**
     * Base scales applied in scale(), multiplied there by the tree factors.
     */
    public static final float HEART_SCALE = 0.9f;
    public static final float SAPLING_SCALE = 0.7f;

    private final boolean sapling;
    /**
     * These differ from 1 only inside the tree branch of render, which is where super.render calls
     * scale().
     */
    private float treeScale = 1f;
    private float treeScaleY = 1f;

    public HeartRenderer(EntityRendererProvider.Context context) {
        this(context, false);
    }

    public HeartRenderer(EntityRendererProvider.Context context, boolean sapling) {
        // Shadow radius is 0.66 for saplings and 1.1 for hearts.
        super(context, new HeartModel<>(sapling), sapling ? 0.66f : 1.1f);
        this.sapling = sapling;
        addLayer(new GlowLayer<>(this));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        float tree = entity instanceof CoreSubCoreEntity core ? core.treeHeight() : 0f;
        // Entities that are not sub-cores, and sub-cores without a tree, take the plain call at
        // the end.
        if (tree > 0f) {
            // draw the tree, then the core alone, scaled and raised onto the cage bottom
            SubCoreTree.draw(entity, tree, partialTick, poseStack, buffer, packedLight);
            poseStack.pushPose();
            float cageBottom = SubCoreTree.cageBottom(tree);
            poseStack.translate(0f, cageBottom, 0f);
            // Set before super.render, because scale() reads them during that call.
            treeScale = SubCoreTree.coreScaleXZ(tree);
            treeScaleY = SubCoreTree.coreScaleY(tree);
            getModel().coreOnly(true);
            // the seed keeps the horizontal scale in height as well
            getModel().seedStretch(treeScale / treeScaleY);
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            // The renderer and its model keep these values between calls, so they are reset before
            // returning; otherwise the next entity drawn through this renderer would stay scaled
            // and cut down.
            getModel().coreOnly(false);
            getModel().seedStretch(1f);
            treeScale = treeScaleY = 1f;
            poseStack.popPose();
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ColonyWithering.withering(entity) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(T entity, float partialTick) {
        return ColonyWithering.bob(entity, partialTick);
    }

    @Override
    protected void scale(T entity, PoseStack poseStack, float partialTick) {
        float s = sapling ? SAPLING_SCALE : HEART_SCALE;
        poseStack.scale(s * treeScale, s * treeScaleY, s * treeScale);
    }

    /**
     * No sideways tip-over rotation while dying.
     */
    @Override
    protected float getFlipDegrees(T entity) {
        return 0f;
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return false;
    }

    private static final class GlowLayer<T extends LivingEntity & HeartLike> extends RenderLayer<T, HeartModel<T>> {

        /**
         * Built once from the glow texture through PlantMesh's glow type.
         */
        private static final RenderType GLOW_TYPE = PlantMesh.GLOW_TYPE.apply(GLOW);

        GlowLayer(RenderLayerParent<T, HeartModel<T>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (entity.isInvisible() || ColonyWithering.withering(entity)) {
                return;
            }

            float h = GrowthModel.heartbeat(entity.beatTicks(partialTick) / 40.0f);
            // Brightness runs from 0.8 at rest up to 1.0 when the heartbeat value is 1, drawn at
            // full-bright light with no overlay.
            float g = 0.8f + 0.2f * h;

            // Runs inside super.render with the model's current state, so on a grown tree the glow
            // also covers only the core and seed.
            getParentModel().renderToBuffer(poseStack, buffer.getBuffer(GLOW_TYPE),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(1.0f, g, g, g));
        }
    }

}
