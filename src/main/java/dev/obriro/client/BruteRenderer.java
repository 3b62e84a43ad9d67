/*
 * Draws the brute as a vanilla zombie but swaps in BruteModel after construction. It also adds a
 * glow layer, a backpack layer and a plant-parts layer. Texture, bob and draw tick come from
 * ColonyWithering. When the brute is withering, it is drawn with a grey texture and neither the
 * glow layer nor the backpack's glow pass is drawn. render swaps the frame's partial tick for
 * ColonyWithering.drawTick before the zombie renderer runs.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/** Renderer for the brute: a zombie with its own model, a glow layer, a backpack and plant parts,
 *  drawn grey and without glow while withering. */
public final class BruteRenderer extends ZombieRenderer {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/brute.png");
    static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/brute_glow.png");
    /** Texture used while the brute is withering. */
    static final ResourceLocation GREY = ResourceLocation.fromNamespaceAndPath("core_colony",
            "textures/entity/brute_grey.png");
    /**
     * Package-visible so BruteBackpackLayer's glow pass uses the same render type as this
     * renderer's glow layer.
     */
    static final RenderType GLOW_TYPE = RenderType.eyes(GLOW);

    public BruteRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model is replaced before any layer is added, so every layer's getParentModel returns
        // the BruteModel.
        this.model = new BruteModel(context.bakeLayer(ModelLayers.ZOMBIE));
        addLayer(new GlowLayer(this));
        // The backpack is baked from the context's model set, so its layer definition must be
        // registered there.
        addLayer(new BruteBackpackLayer(this, context.getModelSet()));
        addLayer(new UnitPlantParts.BruteLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie brute) {
        // Both the body and the backpack read their texture from here, so both turn grey together.
        return ColonyWithering.withering(brute) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(Zombie brute, float partialTick) {
        return ColonyWithering.bob(brute, partialTick);
    }

    @Override
    public void render(Zombie brute, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Only the partial tick is replaced. Since the model animation and the layers receive it
        // from the base renderer, they all use the substituted value.
        super.render(brute, yaw, ColonyWithering.drawTick(brute, partialTick), pose, buffers, light);
    }

    /** Emissive overlay, hidden while the brute is invisible or withering. */
    private static final class GlowLayer extends EyesLayer<Zombie, ZombieModel<Zombie>> {
        GlowLayer(RenderLayerParent<Zombie, ZombieModel<Zombie>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, Zombie brute,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Invisible or withering brutes get no emissive pass, which matches the backpack's own
            // glow rule.
            if (brute.isInvisible() || ColonyWithering.withering(brute)) return;
            super.render(pose, buffers, light, brute, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                    netHeadYaw, headPitch);
        }

        @Override
        public RenderType renderType() {
            return BruteRenderer.GLOW_TYPE;
        }
    }
}
