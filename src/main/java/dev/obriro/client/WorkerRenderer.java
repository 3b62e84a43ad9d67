/*
 * Draws the colony worker entity on the client. The model is baked from WORKER_LAYER and shrunk to
 * 0.7 scale, and three layers are added in order: an emissive glow, the plant parts and the held
 * item. ColonyWithering supplies the texture choice, the bob value and the partial tick handed to
 * the base render, so the withering state drives texture, glow and animation timing together. The
 * held item is skipped while ColonyOffering reports an offering held up.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the worker: base model with a glow layer, plant parts and the
 * held item, scaled down and greyed out while withering.
 */
public final class WorkerRenderer extends MobRenderer<CoreWorkerEntity, WorkerModel> {

    /**
     * bakeLayer in the constructor looks up this key, so a layer definition must be registered
     * under it for the model to bake.
     */
    public static final ModelLayerLocation WORKER_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("core_colony", "worker"), "main");

    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worker.png");
    static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worker_glow.png");
    /** Texture used while the worker is withering. */
    static final ResourceLocation GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/worker_grey.png");

    /**
     * Applied uniformly on all three axes in scale(); the shadow radius in the constructor is set
     * independently.
     */
    private static final float SCALE = 0.7F;

    public WorkerRenderer(EntityRendererProvider.Context context) {
        // The third argument, 0.35F, is the shadow radius that MobRenderer passes to
        // EntityRenderer.
        super(context, new WorkerModel(context.bakeLayer(WORKER_LAYER)), 0.35F);
        // Layers render in the order they are added, so the held item is drawn after the glow and
        // the plant parts.
        this.addLayer(new GlowLayer(this));
        this.addLayer(new UnitPlantParts.WorkerLayer(this));
        this.addLayer(new ItemInHandLayer<CoreWorkerEntity, WorkerModel>(this, context.getItemInHandRenderer()) {
            @Override
            public void render(PoseStack stack, MultiBufferSource buffers, int light, CoreWorkerEntity worker,
                               float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                               float netHeadYaw, float headPitch) {
                // Returning before calling super skips the item in both hands, not just one.
                if (ColonyOffering.holdingUp(worker)) {
                    return; // no held item while an offering is held up
                }
                super.render(stack, buffers, light, worker, limbSwing, limbSwingAmount, partialTick,
                        ageInTicks, netHeadYaw, headPitch);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(CoreWorkerEntity worker) {
        // Chosen on every frame, so the texture switches as soon as the withering state changes.
        return ColonyWithering.withering(worker) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(CoreWorkerEntity worker, float partialTick) {
        // LivingEntityRenderer passes this value to the model and layers as ageInTicks, so it
        // drives their animation.
        return ColonyWithering.bob(worker, partialTick);
    }

    @Override
    public void render(CoreWorkerEntity worker, float entityYaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        // The partial tick is adjusted by the withering state before drawing.
        super.render(worker, entityYaw, ColonyWithering.drawTick(worker, partialTick), stack, buffers, light);
    }

    @Override
    protected void scale(CoreWorkerEntity worker, PoseStack stack, float partialTick) {
        // The pose stack is shared with the layers, so the glow, plant parts and held item shrink
        // together with the body.
        stack.scale(SCALE, SCALE, SCALE);
    }

    /**
     * Emissive glow texture drawn over the worker.
     */
    private static final class GlowLayer extends EyesLayer<CoreWorkerEntity, WorkerModel> {
        /**
         * Built once when the class loads; the eyes render type draws at full brightness whatever
         * the light value.
         */
        private static final net.minecraft.client.renderer.RenderType GLOW_TYPE =
                net.minecraft.client.renderer.RenderType.eyes(GLOW);

        GlowLayer(RenderLayerParent<CoreWorkerEntity, WorkerModel> parent) {
            super(parent);
        }

        /** Not drawn while the worker is invisible or withering. */
        @Override
        public void render(PoseStack stack, MultiBufferSource buffers, int light, CoreWorkerEntity worker,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Returning early here draws nothing for this layer on that frame.
            if (worker.isInvisible() || ColonyWithering.withering(worker)) return;
            super.render(stack, buffers, light, worker, limbSwing, limbSwingAmount, partialTick,
                    ageInTicks, netHeadYaw, headPitch);
        }

        @Override
        public net.minecraft.client.renderer.RenderType renderType() {
            // EyesLayer.render fetches its buffer from this render type.
            return GLOW_TYPE;
        }
    }
}
