package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreMiteEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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
        throw new UnsupportedOperationException("not written yet");
    }
}
