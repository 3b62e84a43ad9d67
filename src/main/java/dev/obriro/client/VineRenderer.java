package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreVineEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws the wrapping vine. */
public final class VineRenderer extends EntityRenderer<CoreVineEntity> {
    public static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/wrapping_vine.png");

    public VineRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreVineEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(CoreVineEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        throw new UnsupportedOperationException("not written yet");
    }
}
