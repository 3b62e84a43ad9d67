/*
 * Draws the barge through the vanilla skeleton renderer with four changes. It uses a grey texture,
 * bob and draw tick taken from ColonyWithering, and a model that limits look-up and bow-aim yaw
 * and hunches the body. It also adds a glow layer and a plant-parts layer. Because render swaps
 * the frame's partial tick for ColonyWithering.drawTick, the base renderer, the model animation
 * and each layer all receive the substituted value.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renderer for the barge: a hunched skeleton with a glow layer and plant parts. */
public final class BargeRenderer extends SkeletonRenderer<CoreBargeEntity> {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/barge.png");
    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/barge_glow.png");
    /** Texture used while the barge is withering. */
    static final ResourceLocation GREY = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/barge_grey.png");

    public BargeRenderer(EntityRendererProvider.Context context) {
        // The vanilla skeleton armor layers are kept, but the body model is replaced by
        // BargeModel, baked from the vanilla skeleton geometry, so the skeleton's layout and UVs
        // apply to the barge texture.
        super(context, ModelLayers.SKELETON_INNER_ARMOR, ModelLayers.SKELETON_OUTER_ARMOR,
                new BargeModel(context.bakeLayer(ModelLayers.SKELETON)));
        // Layers are drawn in the order they are added, so the glow pass comes before the plant
        // parts.
        addLayer(new GlowLayer(this));
        addLayer(new UnitPlantParts.BargeLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBargeEntity barge) {
        // The layers and the glow check both key off the same withering test, so the grey texture
        // and the missing glow always appear together.
        return ColonyWithering.withering(barge) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(CoreBargeEntity barge, float partialTick) {
        return ColonyWithering.bob(barge, partialTick);
    }

    @Override
    public void render(CoreBargeEntity barge, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Only the partial tick is replaced; yaw, pose, buffers and light pass through unchanged.
        super.render(barge, yaw, ColonyWithering.drawTick(barge, partialTick), pose, buffers, light);
    }

    /** Skeleton model with a limited upward look, a limited bow-aim yaw and a hunched posture. */
    private static final class BargeModel extends SkeletonModel<CoreBargeEntity> {
        /** Highest upward head pitch, in degrees. */
        private static final float MAX_LOOK_UP = -33.0F;
        /** Widest yaw the bow arms follow the head while aiming, in degrees. */
        private static final float MAX_AIM_YAW = 65.0F;
        /** Head position in the hunched posture. */
        private static final float HUNCH_HEAD_Y = 2.4F;
        private static final float HUNCH_HEAD_Z = -2.0F;

        BargeModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(CoreBargeEntity barge, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Pitch is clamped before the skeleton pose is built, so the head and everything
            // derived from it see the limit: a headPitch of -50 becomes -33, while 20 stays 20.
            super.setupAnim(barge, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw,
                    Math.max(headPitch, MAX_LOOK_UP));
            // Keep the bow arms from following the head's yaw past MAX_AIM_YAW.
            boolean aiming = rightArmPose == HumanoidModel.ArmPose.BOW_AND_ARROW
                    || leftArmPose == HumanoidModel.ArmPose.BOW_AND_ARROW;
            // Runs after super.setupAnim has set the arm yaw from the head. With netHeadYaw 80,
            // the clamp gives 65, so takeBack is -15 degrees (about -0.262 rad). This turns both
            // arms back to the 65 degree limit, while the head keeps its full 80. Inside ±65,
            // takeBack is 0. The correction is skipped while swimming.
            if (aiming && swimAmount == 0.0F) {
                float takeBack = (Mth.clamp(netHeadYaw, -MAX_AIM_YAW, MAX_AIM_YAW) - netHeadYaw)
                        * Mth.DEG_TO_RAD;
                rightArm.yRot += takeBack;
                leftArm.yRot += takeBack;
            }
            // A crouching barge keeps the vanilla crouch pose; only a non-crouching one is given
            // the fixed hunch, which overwrites the pivots super.setupAnim set.
            if (!crouching) {
                // Lean the torso forward and move head, arms and legs along with it.
                body.xRot = 0.36F;
                head.y = HUNCH_HEAD_Y;
                head.z = HUNCH_HEAD_Z;
                // The hat is a separate part, so it has to copy the moved head's position or it
                // would be left floating at the old head pivot.
                hat.copyFrom(head);
                // Arms and legs are moved onto the leaning torso so they stay attached to the
                // shoulders and hips instead of staying at upright positions.
                rightArm.y = leftArm.y = HUNCH_ARM_Y;
                rightArm.z = leftArm.z = HUNCH_ARM_Z;
                rightLeg.y = leftLeg.y = HUNCH_LEG_Y;
                rightLeg.z = leftLeg.z = HUNCH_LEG_Z;
            }
        }

        // Arm and leg pivots swung with the leaning torso.
        private static final float HUNCH_LEG_Y = 12.0F * Mth.cos(0.36F);
        /**
         * These are the shoulder point (2 units down the torso) and the hip point (12 units down)
         * rotated by the same 0.36 rad lean as body.xRot. With cos 0.36 ≈ 0.936 and sin ≈ 0.352,
         * the legs pivot near (11.23, 4.23) and the arms near (1.87, 0.70).
         */
        private static final float HUNCH_LEG_Z = 12.0F * Mth.sin(0.36F);
        private static final float HUNCH_ARM_Y = 2.0F * Mth.cos(0.36F);
        private static final float HUNCH_ARM_Z = 2.0F * Mth.sin(0.36F);
    }

    /** Emissive overlay, hidden while the barge is invisible or withering. */
    private static final class GlowLayer extends EyesLayer<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> {
        /**
         * Built once and shared by every GlowLayer instance, since the glow texture never changes.
         */
        private static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);

        GlowLayer(RenderLayerParent<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, CoreBargeEntity barge,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Skipping the pass while withering leaves only the grey base texture, so no emissive
            // pixels show on a withered barge.
            if (barge.isInvisible() || ColonyWithering.withering(barge)) return;
            super.render(pose, buffers, light, barge, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                    netHeadYaw, headPitch);
        }

        @Override
        public RenderType renderType() {
            return GLOW_TYPE;
        }
    }
}
