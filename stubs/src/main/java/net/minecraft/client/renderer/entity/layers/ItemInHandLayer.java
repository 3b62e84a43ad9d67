// Stands in for the host's ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the main- and off-hand items at the model's hands. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        // Draws items at full size even for a young model, unlike the game's layer, which halves
        // them.
        HumanoidArm main = entity.getMainArm();
        renderArmWithItem(entity, entity.getMainHandItem(), main, pose, buffers, light);
        renderArmWithItem(entity, entity.getOffhandItem(), main.getOpposite(), pose, buffers, light);
    }

    /** The item held out from the hand, pointing forward. */
    protected void renderArmWithItem(T entity, ItemStack stack, HumanoidArm arm, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        getParentModel().translateToHand(arm, pose);
        // Turns -90 degrees about X only, unlike the game's layer, which also turns 180 degrees
        // about Y here.
        pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
        pose.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        itemInHandRenderer.itemRenderer().renderStatic(stack, arm == HumanoidArm.LEFT
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, entity.level(), entity.getId());
        pose.popPose();
    }
}
