/*
 * Adds a backpack to the brute model that follows the torso, drawn with the brute's current
 * texture and then again with the brute glow render type. createBodyLayer defines a single box.
 * The constructor bakes that box from the model set, and render attaches it to the parent model's
 * body. The glow pass is skipped while ColonyWithering reports the brute withering, and nothing is
 * drawn if the brute is invisible or the body is hidden.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyWithering;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/** A backpack on the brute's back, drawn with the brute's texture plus a glow pass unless withering. */
public final class BruteBackpackLayer extends RenderLayer<Zombie, ZombieModel<Zombie>> {
    public static final ModelLayerLocation BRUTE_BACKPACK_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("core_colony", "brute"), "backpack");

    /** Scale and offset that keep the backpack on a baby's smaller body. */
    private static final float BABY_BODY_SCALE = 0.5f;
    /**
     * It is applied after the half scale, so the 1.5 drop moves the backpack 0.75 blocks in entity
     * space.
     */
    private static final float BABY_BODY_DROP = 1.5f;

    private final ModelPart backpack;

    public BruteBackpackLayer(RenderLayerParent<Zombie, ZombieModel<Zombie>> parent, EntityModelSet models) {
        super(parent);
        // The child name must match the one in createBodyLayer.
        this.backpack = models.bakeLayer(BRUTE_BACKPACK_LAYER).getChild("backpack");
    }

    /** A single box behind the torso. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The box spans z 2 to 7, behind the torso, and uses the 64x64 brute texture from UV (0,
        // 48). The glow texture needs art in the same region for the second pass to show.
        mesh.getRoot().addOrReplaceChild("backpack", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-3.0f, 3.0f, 2.0f, 6.0f, 7.0f, 5.0f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, Zombie brute,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (brute.isInvisible()) return;
        ZombieModel<Zombie> model = getParentModel();
        // A hidden body also hides the backpack, so it never floats without a torso.
        if (!model.body.visible) return;
        pose.pushPose();
        // The baby transform comes before the body transform so the pack shrinks and drops along
        // with the smaller torso.
        if (model.young) {
            pose.scale(BABY_BODY_SCALE, BABY_BODY_SCALE, BABY_BODY_SCALE);
            pose.translate(0.0f, BABY_BODY_DROP, 0.0f);
        }
        // Applying the body's pivot and rotation makes the pack lean and turn with the torso.
        model.body.translateAndRotate(pose); // follow the body's movement
        // getTextureLocation goes through the parent renderer, so the pack turns grey along with
        // the brute. The overlay coordinates carry the hurt tint onto the pack.
        backpack.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(brute))),
                light, LivingEntityRenderer.getOverlayCoords(brute, 0.0f));
        // Glow pass, skipped while the brute is withering.
        if (!ColonyWithering.withering(brute)) {
            // This reuses BruteRenderer's shared glow type. It is drawn with a constant light
            // value instead of the entity's light, and with no hurt overlay.
            backpack.render(pose, buffers.getBuffer(BruteRenderer.GLOW_TYPE), 15728640,
                    OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }
}
