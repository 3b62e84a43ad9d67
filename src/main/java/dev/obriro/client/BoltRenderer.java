/*
 * Draws the bolt projectile as a small model that is turned to face its flight, spun about its
 * nose and drawn twice. The first pass uses world light and the second is emissive at full
 * brightness. createLayer defines three parts under fixed child names. The constructor pulls those
 * same parts out of the baked BOLT_LAYER. render chooses the walnut over the acorn while the bolt
 * reports breaching, and only then adds a scrolling energy swirl around it.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreBoltEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/** Renders the bolt as a spinning acorn, or as a walnut wrapped in an energy swirl while breaching. */
public final class BoltRenderer extends EntityRenderer<CoreBoltEntity> {
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/bolt.png");
    static final ResourceLocation GLOW = ObriRoMod.id("textures/entity/bolt_glow.png");
    /** Texture of the breaching walnut. */
    static final ResourceLocation BREACHING = ObriRoMod.id("textures/entity/bolt_breaching.png");
    static final ResourceLocation BREACHING_GLOW = ObriRoMod.id("textures/entity/bolt_breaching_glow.png");
    /** Energy swirl drawn around a breaching bolt. */
    static final ResourceLocation SWIRL = ObriRoMod.id("textures/entity/spore_swirl_glow.png");
    /**
     * The constructor bakes the mesh registered under this location, so it must be the one built
     * by createLayer.
     */
    public static final ModelLayerLocation BOLT_LAYER = new ModelLayerLocation(ObriRoMod.id("bolt"), "main");

    /** Model scale. */
    private static final float SCALE = 0.55f;
    /** Spin about the nose axis, in degrees per tick. */
    private static final float SPIN = 24f;
    /** Untinted, opaque swirl color. */
    private static final int SWIRL_COLOR = FastColor.ARGB32.color(0xFF, 0xFF, 0xFF, 0xFF);

    private final ModelPart acorn;
    private final ModelPart walnut;
    private final ModelPart swirl;

    public BoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        ModelPart root = context.bakeLayer(BOLT_LAYER);
        // These names must match the children added in createLayer, or getChild cannot find them.
        this.acorn = root.getChild("acorn");
        this.walnut = root.getChild("walnut");
        this.swirl = root.getChild("swirl");
    }

    /** Nose along local +X. The {@code acorn} is the normal bolt, the ridged {@code walnut} the breaching
     *  one, and {@code swirl} an inflated shell drawn only around a breaching bolt. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Nine stacked boxes along X, centered on the axis, from the stem at -7 to the tip at 7.
        // Each box's texOffs picks its region of the 32x32 texture.
        root.addOrReplaceChild("acorn", CubeListBuilder.create()
                .texOffs(26, 22).addBox(-7.0f, -0.5f, -0.5f, 2.0f, 1.0f, 1.0f)
                .texOffs(16, 20).addBox(-5.0f, -2.0f, -2.0f, 1.0f, 4.0f, 4.0f)
                .texOffs(16, 0).addBox(-4.0f, -3.0f, -3.0f, 2.0f, 6.0f, 6.0f)
                .texOffs(0, 0).addBox(-2.0f, -3.5f, -3.5f, 1.0f, 7.0f, 7.0f)
                .texOffs(0, 14).addBox(-1.0f, -2.5f, -2.5f, 3.0f, 5.0f, 5.0f)
                .texOffs(16, 12).addBox(2.0f, -2.0f, -2.0f, 2.0f, 4.0f, 4.0f)
                .texOffs(0, 24).addBox(4.0f, -1.5f, -1.5f, 1.0f, 3.0f, 3.0f)
                .texOffs(26, 24).addBox(5.0f, -1.0f, -1.0f, 1.0f, 2.0f, 2.0f)
                .texOffs(26, 20).addBox(6.0f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f),
                PartPose.ZERO);

        root.addOrReplaceChild("walnut", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5f, -2.5f, -2.5f, 5.0f, 5.0f, 5.0f)
                .texOffs(0, 10).addBox(-3.5f, -2.0f, -2.0f, 7.0f, 4.0f, 4.0f)
                .texOffs(20, 0).addBox(3.5f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f)
                .texOffs(26, 4).addBox(5.5f, -0.5f, -0.5f, 2.0f, 1.0f, 1.0f)
                .texOffs(20, 4).addBox(-4.5f, -1.0f, -1.0f, 1.0f, 2.0f, 2.0f),
                PartPose.ZERO);
        // Four ridges around the walnut, a quarter turn apart about the nose axis.
        for (int k = 0; k < 4; k++) {
            // The ridge box sits from y 2 to 3, on the walnut's top face. Rotating it about X by
            // 0, 90, 180 and 270 degrees places a copy on each of the four sides.
            root.getChild("walnut").addOrReplaceChild("ridge" + k, CubeListBuilder.create()
                    .texOffs(0, 18).addBox(-3.0f, 2.0f, -0.5f, 6.0f, 1.0f, 1.0f),
                    PartPose.rotation(k * Mth.HALF_PI, 0.0f, 0.0f));
        }

        // CubeDeformation(1.0f) grows the box by one unit on each side, turning 10x6x6 into 12x8x8
        // so the shell encloses the walnut's main body.
        root.addOrReplaceChild("swirl", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-5.0f, -3.0f, -3.0f, 10.0f, 6.0f, 6.0f, new CubeDeformation(1.0f)),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void render(CoreBoltEntity bolt, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Adding partialTick to tickCount keeps the spin and swirl smooth between ticks.
        float age = bolt.tickCount + partialTick;
        pose.pushPose();
        // The offset is pushed inside the pose frame, so it and the following rotations and scale
        // are undone by popPose before super.render runs.
        pose.translate(0.0f, 0.15625f, 0.0f);
        // Point the nose along the flight direction, then spin about it.
        pose.mulPose(Axis.YP.rotationDegrees(CoreBoltEntity.noseTurn(Mth.rotLerp(partialTick, bolt.yRotO, bolt.getYRot()))));
        pose.mulPose(Axis.ZP.rotationDegrees(CoreBoltEntity.noseTip(Mth.lerp(partialTick, bolt.xRotO, bolt.getXRot()))));
        // The spin is applied last among the rotations, so it turns about the model's own +X nose
        // axis after aiming. At 24 degrees per tick it makes a full turn every 15 ticks.
        pose.mulPose(Axis.XP.rotationDegrees(age * SPIN));
        // Scaling after the rotations shrinks only the model; the translation above stays in block
        // units.
        pose.scale(SCALE, SCALE, SCALE);
        // Lit base pass, then a full-bright emissive pass.
        boolean breaching = bolt.breaching();
        ModelPart seed = breaching ? this.walnut : this.acorn;
        // Both passes draw the same part with the same UVs, so each glow texture has to line up
        // with its base texture.
        seed.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(breaching ? BREACHING : TEXTURE)),
                light, OverlayTexture.NO_OVERLAY);
        seed.render(pose, buffers.getBuffer(RenderType.eyes(breaching ? BREACHING_GLOW : GLOW)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        if (breaching) {
            // Scrolling energy swirl around the breaching walnut.
            float phase = age * 0.010f % 1.0f;
            this.swirl.render(pose, buffers.getBuffer(RenderType.energySwirl(SWIRL, phase, phase)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, SWIRL_COLOR);
        }
        pose.popPose();
        super.render(bolt, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBoltEntity bolt) {
        // Returns the same texture the base pass picks, so both agree on which seed is showing.
        return bolt.breaching() ? BREACHING : TEXTURE;
    }
}
