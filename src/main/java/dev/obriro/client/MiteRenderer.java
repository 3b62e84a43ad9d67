package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreMiteEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws the mite. */
public final class MiteRenderer extends EntityRenderer<CoreMiteEntity> {
    public static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/mite.png");

    public MiteRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreMiteEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(CoreMiteEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        // A low oval body of the mite's own size, turned to its heading.
        float w = entity.getBbWidth() / 2, h = entity.getBbHeight();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        InfectedCarcassRenderer.box(pose.last(), out, -w, 0, -w * 1.3f, w, h * 0.7f, w * 1.3f, 0f, 0f,
                0xFFFFFFFF, overlay, light);
        InfectedCarcassRenderer.box(pose.last(), out, -w * 0.5f, h * 0.2f, -w * 1.9f, w * 0.5f, h * 0.6f, -w * 1.3f,
                0.25f, 0f, 0xFFFFFFFF, overlay, light);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
