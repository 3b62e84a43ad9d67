/*
 * Draws the turret flower from meshes baked once into static fields and emitted each frame through
 * PlantMesh. setupAnim copies the entity's withering state, extension, head yaw and head pitch
 * into four model fields that renderToBuffer then reads, so it must run before each draw. A
 * withering entity is drawn as the single dead mesh with the grey texture. Otherwise the leaf
 * base, a blend of two neighbouring petal frames and the yawed, leaning pistil are drawn.
 * GlowLayer draws the same model again with the glow texture at a fixed light value, except for
 * invisible or withering entities.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreTurretEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The turret flower, built in code: a leaf collar and calyx, petal whorls that
 * blend between precomputed opening frames, and a pistil that aims with the head.
 * Withering swaps in a grey texture and a slack dead pose; open flowers glow.
 */
public final class TurretRenderer extends MobRenderer<CoreTurretEntity, TurretRenderer.TurretModel> {

    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/turret_flower.png");
    static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/turret_flower_glow.png");
    static final ResourceLocation GREY =
            ResourceLocation.fromNamespaceAndPath("core_colony", "textures/entity/turret_flower_grey.png");

    public TurretRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of zero means no ground shadow is drawn under the flower.
        super(context, new TurretModel(), 0.0f);
        this.addLayer(new GlowLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(CoreTurretEntity entity) {
        // getRenderType reads this too, so a withering flower's cutout pass samples the grey
        // texture.
        return ColonyWithering.withering(entity) ? GREY : TEXTURE;
    }

    @Override
    protected float getBob(CoreTurretEntity entity, float partialTick) {
        return ColonyWithering.bob(entity, partialTick);
    }

    /** The entity's render position when it has one, else the default offset; scaled with the entity. */
    @Override
    public Vec3 getRenderOffset(CoreTurretEntity entity, float partialTick) {
        // orElse takes an already computed value, so the default offset is worked out even when
        // the entity supplies a position; either result is then scaled, e.g. scale 2 doubles the
        // offset.
        return entity.getRenderPosition(partialTick)
                .orElse(super.getRenderOffset(entity, partialTick))
                .scale(entity.getScale());
    }

    @Override
    protected RenderType getRenderType(CoreTurretEntity entity, boolean bodyVisible,
            boolean translucent, boolean glowing) {
        // With the body visible, back faces are not culled, so petals still show when seen from
        // behind; every other case falls through to the parent's choice.
        if (bodyVisible) return RenderType.entityCutoutNoCull(getTextureLocation(entity));
        return super.getRenderType(entity, bodyVisible, translucent, glowing);
    }

    @Override
    protected void setupRotations(CoreTurretEntity entity, PoseStack pose,
            float bob, float bodyYaw, float partialTick, float scale) {
        // The yaw is applied at the pistil joint in the model; the body stays
        // straight in the world.
        super.setupRotations(entity, pose, bob, 0.0f, partialTick, scale);
    }

    /**
     * Baked plant meshes: base, petal frames along the opening arc, the aiming
     * pistil, and the withered flower.
     */
    public static final class TurretModel extends EntityModel<CoreTurretEntity> {

        /**
         * Atlas size in texels, passed to every PlantMesh.Builder so texture regions are sized
         * against the same sheet.
         */
        static final int ATLAS_W = 64;
        static final int ATLAS_H = 48;

        private static final PlantMesh.Mat PETAL_OUT = new PlantMesh.Mat(0, 0, 16, 16, true);
        private static final PlantMesh.Mat PETAL_IN = new PlantMesh.Mat(16, 0, 12, 12, true);
        private static final PlantMesh.Mat LEAF = new PlantMesh.Mat(28, 0, 8, 10, true);
        private static final PlantMesh.Mat LEAF2 = new PlantMesh.Mat(36, 0, 8, 10, true);
        private static final PlantMesh.Mat STIGMA_TOP = new PlantMesh.Mat(44, 0, 4, 4, true);
        private static final PlantMesh.Mat STIGMA_SIDE = new PlantMesh.Mat(48, 0, 6, 2, true);
        private static final PlantMesh.Mat CALYX = new PlantMesh.Mat(0, 16, 16, 32, false);
        private static final PlantMesh.Mat PISTIL = new PlantMesh.Mat(16, 16, 16, 16, false);
        private static final int ALL = 63;

        // Petal pitch pairs per whorl (outer, inner) at each stage of the opening arc.
        private static final double Y0 = -0.05;
        /**
         * Row 0 feeds the outer whorl and row 1 the inner; each pair is passed to petal() in the
         * same argument slots, and open() interpolates every entry the same way.
         */
        private static final double[][] SHUT = {
                {0.18, -0.38},
                {0.06, -0.45},
        };
        private static final double[][] OPENING = {
                {0.75, 0.95},
                {0.50, 0.65},
        };
        private static final double[][] OPEN = {
                {1.30, 2.05},
                {0.95, 1.55},
        };
        private static final double[][] DEAD = {
                {1.62, 2.75},
                {1.45, 1.95},
        };
        private static final float RISE = 2.0f;          // pistil lift at open (px)
        private static final float LEAN = 0.35f;         // base pistil lean (rad)
        private static final float MAX_LEAN = 0.9f;      // lean clamp (rad)
        private static final int FRAMES = 16;            // petal table extension steps

        private static final PlantMesh.Part BASE = base();
        private static final PlantMesh.Part DEAD_FLOWER = deadFlower();
        private static final PlantMesh.Part PISTIL_PART = pistil();
        /**
         * FRAMES + 1 slots, so the blend in renderToBuffer always has a frame above the one it
         * starts from, up to PETALS[FRAMES].
         */
        private static final PlantMesh.Part[] PETALS = new PlantMesh.Part[FRAMES + 1];
        static {
            // Bakes 17 meshes at a = i / 16, from a fully shut flower at i = 0 to fully open at i
            // = 16.
            for (int i = 0; i <= FRAMES; i++) {
                PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
                addPetals(b, open(i / (double) FRAMES), false);
                PETALS[i] = b.build();
            }
        }

        // Per-frame state written by setupAnim, read by renderToBuffer:
        // dead, extension (0..1), aimYaw (rad), lean (rad, 0 closed .. MAX_LEAN open).
        private boolean dead;
        private float extension;
        private float aimYaw;
        private float lean;

        private static final Quaternionf AIM = new Quaternionf(); // scratch, single-threaded render

        @Override
        public void setupAnim(CoreTurretEntity entity, float limbSwing, float limbSwingAmount,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // Recovers the partial tick as ageInTicks minus tickCount; clamping pins anything
            // outside 0..1 to the nearest end.
            float partialTick = Mth.clamp(ageInTicks - entity.tickCount, 0.0f, 1.0f);
            this.dead = ColonyWithering.withering(entity);
            // The clamp keeps the frame index and blend weight in renderToBuffer inside the PETALS
            // table.
            this.extension = Mth.clamp(entity.extension(partialTick), 0.0f, 1.0f);
            // The body is rendered without yaw, so the head yaw aims the pistil.
            float delta = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot));
            // Since setupRotations drops the body yaw, this is the head's full world yaw, wrapped
            // into -180..180 degrees and converted to radians.
            this.aimYaw = delta * Mth.DEG_TO_RAD;
            // Half the head pitch adds to the base lean, and the whole lean scales with the bloom;
            // e.g. pitch 20 degrees gives 0.35 + 0.175 = 0.525 rad, times extension 0.5 gives
            // about 0.26. A shut flower never leans.
            this.lean = this.extension * Mth.clamp(LEAN + headPitch * Mth.DEG_TO_RAD * 0.5f, 0.0f, MAX_LEAN);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            // Each path pops the pose it pushed, including the early dead return, so later
            // renderers see the stack unchanged.
            pose.pushPose();
            pose.translate(0.0f, 1.501f, 0.0f);
            if (this.dead) {
                PlantMesh.emit(pose.last(), out, DEAD_FLOWER, color, light, overlay);
                pose.popPose();
                return;
            }
            PlantMesh.emit(pose.last(), out, BASE, color, light, overlay);
            // Extension crossfades between adjacent opening-arc frames.
            float scaled = this.extension * FRAMES;
            // Capping at FRAMES - 1 lets extension 1 reach the last frame: scaled 16 gives frame
            // 15 with weight 1, i.e. PETALS[16]. Extension 0.4 gives scaled 6.4, frame 6 and
            // weight 0.4.
            int frame = Math.min(FRAMES - 1, (int) scaled);
            PlantMesh.emitBlend(pose.last(), out, PETALS[frame], PETALS[frame + 1],
                    scaled - frame, color, light, overlay);
            // Pistil joint, then head yaw and lean.
            pose.translate(0.0f, -0.096875f, 0.0f);
            // rotationZYX overwrites the whole scratch quaternion, so no rotation from an earlier
            // entity leaks in. The lean about X is applied to the pistil first, then the yaw about
            // Y turns that tilt toward the aim.
            pose.mulPose(AIM.rotationZYX(0, this.aimYaw, this.lean));
            // The pistil rises with the bloom.
            pose.translate(0, -RISE * this.extension / 16.0f, 0);
            PlantMesh.emit(pose.last(), out, PISTIL_PART, color, light, overlay);
            pose.popPose();
        }

        /**
         * Piecewise linear over two halves: a = 0.75 uses OPENING to OPEN at t = 0.5, so the outer
         * first entry is 0.75 + (1.30 - 0.75) * 0.5 = 1.025. At a = 0.5 exactly the first branch
         * runs with t = 1 and returns OPENING.
         */
        private static double[][] open(double a) {
            double[][] from = a <= 0.5 ? SHUT : OPENING;
            double[][] to = a <= 0.5 ? OPENING : OPEN;
            double t = a <= 0.5 ? a / 0.5 : (a - 0.5) / 0.5;
            double[][] result = new double[2][2];
            for (int s = 0; s < 2; s++) {
                for (int j = 0; j < 2; j++) result[s][j] = from[s][j] + (to[s][j] - from[s][j]) * t;
            }
            return result;
        }

        /** A leaf collar around the calyx cup. */
        private static void addBase(PlantMesh.Builder b, boolean withered) {
            // Eight leaves at 45 degree steps, offset by 22.5 degrees. Even indices take LEAF with
            // larger sizes and lift -0.15; odd ones take LEAF2 with lift +0.15 and sit 0.05
            // further along -Y.
            for (int i = 0; i < 8; i++) {
                double az = i * Math.PI / 4 + Math.PI / 8; // between the petal slots
                boolean wide = i % 2 == 0;
                // Withered leaves droop further and spread wider.
                double down = withered ? 1.5 : 1.38;
                double outward = withered ? 2.3 : 1.72;
                double lift = 0.15 * (wide ? -1 : 1);
                double reach = 0.05 * (i % 2);
                b.petal(wide ? LEAF : LEAF2, wide ? 5.5 : 4.2, wide ? 4.2 : 3.4, wide ? 3.8 : 3.0,
                        down, outward, az,
                        PlantMesh.v(-Math.sin(az) * 1.2, Y0 - 0.1 - reach, -Math.cos(az) * 1.2), lift);
            }
            b.box(CALYX, CALYX, CALYX, 5, 2, 5, PlantMesh.Xf.at(0, Y0, 0), 3, false, ALL);
        }

        private static PlantMesh.Part base() {
            PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
            addBase(b, false);
            return b.build();
        }

        /** The outer and inner petal whorls; withered petals get alternating rolls. */
        private static void addPetals(PlantMesh.Builder b, double[][] p, boolean withered) {
            // Outer petals sit at 0, 90, 180 and 270 degrees, 2.2 from the axis; the inner ones
            // sit between them at 1.7 out and 0.3 further along -Y.
            for (int i = 0; i < 4; i++) {
                double az = i * Math.PI / 2;
                // Live petals get a zero seed, so every baked frame differs only in the values
                // from open(); withered petals alternate the sign of their roll.
                double seed = withered ? (i % 2 == 1 ? 0.35 : -0.3) : 0;
                b.petal(PETAL_OUT, 11, 6, 8, p[0][0], p[0][1], az,
                        PlantMesh.v(-Math.sin(az) * 2.2, Y0 - 1.6, -Math.cos(az) * 2.2), seed);
            }
            for (int i = 0; i < 4; i++) {
                double az = i * Math.PI / 2 + Math.PI / 4; // inner whorl threaded between the outers
                double seed = withered ? (i % 2 == 1 ? -0.4 : 0.3) : 0;
                b.petal(PETAL_IN, 7, 4, 5.5, p[1][0], p[1][1], az,
                        PlantMesh.v(-Math.sin(az) * 1.7, Y0 - 1.9, -Math.cos(az) * 1.7), seed);
            }
        }

        private static PlantMesh.Part pistil() {
            PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
            b.box(PISTIL, PISTIL, PISTIL, 2, 3.7, 2, PlantMesh.Xf.at(0, 2.0, 0), 5, false, ALL);
            b.box(STIGMA_SIDE, STIGMA_TOP, STIGMA_SIDE, 3.2, 1.2, 3.2,
                    PlantMesh.Xf.at(0, -1.7, 0), 6, false, ALL);
            return b.build();
        }

        /** The withered form: a bent pistil stub and slack petals over the withered leaf base. */
        private static PlantMesh.Part deadFlower() {
            PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
            addBase(b, true);
            // The stem transform is composed with the stigma offset through mul, so the stigma
            // stays on the end of the bent stub instead of floating at the upright position.
            PlantMesh.Xf stem = new PlantMesh.Xf(PlantMesh.rotZYX(0.3, 0, 1.05).r, PlantMesh.v(0, Y0 - 1.5, 0));
            b.box(PISTIL, PISTIL, PISTIL, 2, 1.7, 2, stem, 5, false, ALL);
            b.box(STIGMA_SIDE, STIGMA_TOP, STIGMA_SIDE, 3.2, 1.2, 3.2,
                    stem.mul(PlantMesh.Xf.at(0, -1.7, 0)), 6, false, ALL);
            // The DEAD table is passed straight in rather than through open(), so the withered
            // pose is not on the opening arc.
            addPetals(b, DEAD, true);
            return b.build();
        }
    }

    private static final class GlowLayer extends RenderLayer<CoreTurretEntity, TurretModel> {

        /**
         * Built once per class load from the glow texture, and reused for every entity.
         */
        private static final RenderType GLOW_TYPE = PlantMesh.GLOW_TYPE.apply(GLOW);

        GlowLayer(RenderLayerParent<CoreTurretEntity, TurretModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                CoreTurretEntity entity, float limbSwing, float limbSwingAmount,
                float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Withering flowers do not glow, and invisible ones draw nothing here.
            if (entity.isInvisible() || ColonyWithering.withering(entity)) return;
            // Draws with whatever state setupAnim last stored, and passes a constant light value
            // instead of the incoming light, so the glow does not follow world lighting.
            getParentModel().renderToBuffer(pose, buffers.getBuffer(GLOW_TYPE),
                    15728640, OverlayTexture.NO_OVERLAY);
        }
    }
}
