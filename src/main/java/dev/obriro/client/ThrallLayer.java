package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyThralls;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** The look of a thrall, drawn over any living body that is one. */
public final class ThrallLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    ThrallLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** Adds the layer to every living renderer; it draws nothing on bodies that are no thralls. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addToAll(EntityRenderersEvent.AddLayers event) {
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(type);
            if (renderer instanceof LivingEntityRenderer living) {
                living.addLayer(new ThrallLayer<>(living));
            }
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T body, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        if (!ColonyThralls.is(body)) return;
        // The body is drawn once more over itself, tinted in the thrall colour.
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(body)));
        getParentModel().renderToBuffer(pose, out, light, LivingEntityRenderer.getOverlayCoords(body, 0f),
                0x99000000 | ColonyThralls.TINT);
    }
}
