/*
 * Draws a colony growth entity with GrowthModel on top of the standard living-entity path. The
 * base pass uses the normal or grey texture depending on ColonyWithering, while per-kind width and
 * height scale the pose and the shadow radius tracks the growth's swell. GlowLayer adds a second,
 * emissive pass after the base model, reusing the model state that prepareMobModel filled for this
 * frame. Its brightness is handed to the model as a grey vertex colour rather than as light.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGrowthEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

public final class GrowthRenderer extends LivingEntityRenderer<CoreGrowthEntity, GrowthModel> {

    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/growth_vines.png");
    static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/growth_vines_glow.png");
    static final ResourceLocation GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/growth_vines_grey.png");

    public GrowthRenderer(EntityRendererProvider.Context context) {
        super(context, new GrowthModel(), 0.3f);
        // The glow layer runs after the base model each frame, so it draws over geometry already
        // posed for the same entity.
        addLayer(new GlowLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(CoreGrowthEntity entity) {
        // withered growths use the grey texture
        return ColonyWithering.withering(entity) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(CoreGrowthEntity entity, float partialTicks) {
        return ColonyWithering.bob(entity, partialTicks);
    }

    @Override
    public void render(CoreGrowthEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Recomputed every frame before delegating, so the shadow widens as progress swells the
        // growth instead of keeping the 0.3 passed to the constructor.
        this.shadowRadius = 0.45f * entity.kind().width
                * CoreGrowthEntity.swell(entity.getProgress(partialTicks));
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected void scale(CoreGrowthEntity entity, PoseStack poseStack, float partialTickTime) {
        // per-kind XZ/Y size
        CoreGrowthEntity.Kind kind = entity.kind();
        poseStack.scale(kind.width, kind.height, kind.width);
    }

    @Override
    protected float getFlipDegrees(CoreGrowthEntity entity) {
        // No tip-over rotation while dying; the growth stays upright.
        return 0f;
    }

    @Override
    protected boolean shouldShowName(CoreGrowthEntity entity) {
        return false;
    }

    /**
     * Emissive pass over the growth while it is alive; brightness rises with ripeness
     * and pulses with the heartbeat.
     */
    private static final class GlowLayer extends RenderLayer<CoreGrowthEntity, GrowthModel> {

        /**
         * Built once from the glow texture and shared by every growth.
         */
        private static final RenderType GLOW_TYPE = PlantMesh.GLOW_TYPE.apply(GLOW);

        GlowLayer(RenderLayerParent<CoreGrowthEntity, GrowthModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                           CoreGrowthEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Mirrors the model's own withered check in renderGlow, and also skips the buffer
            // request for invisible growths.
            if (entity.isInvisible() || ColonyWithering.withering(entity)) {
                return; // invisible or withered growths do not glow
            }
            float progress = entity.getProgress(partialTick);
            // Divides by 40 exactly as GrowthModel.draw does, so the brightness pulse lines up
            // with the scale swell.
            float beat = GrowthModel.heartbeat(entity.beatTicks(partialTick) / 40f);
            // Example: progress 0 and no beat gives 0.25; progress 0.5 at a full beat gives 0.25 +
            // 0.15 + 0.15 * 0.75 = 0.5125; progress 1 at a full beat reaches 1.0, which the min
            // caps.
            float gray = Math.min(1f, 0.25f + 0.6f * progress * progress + 0.15f * beat * (0.5f + 0.5f * progress));
            ((GrowthModel) getParentModel()).renderGlow(poseStack,
                    buffer.getBuffer(GLOW_TYPE), FastColor.ARGB32.colorFromFloat(1f, gray, gray, gray));
        }
    }
}
