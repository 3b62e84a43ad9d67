package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGrowthEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * Growth rig: a knot of vines with a bloom on top. Every part is pre-built once per
 * shape and key stage into a {@link PlantMesh}; drawing blends between two neighbouring
 * keys by ripeness, and a heartbeat modulates the scale.
 */
public final class GrowthModel extends EntityModel<CoreGrowthEntity> {

    static final int ATLAS_W = 96;
    static final int ATLAS_H = 64;
    static final PlantMesh.Mat VINE = new PlantMesh.Mat(0, 0, 16, 64, false);
    static final PlantMesh.Mat VINE_W = new PlantMesh.Mat(16, 0, 16, 64, false);
    static final PlantMesh.Mat ROOT = new PlantMesh.Mat(32, 0, 16, 64, false);
    static final PlantMesh.Mat SHADOW = new PlantMesh.Mat(48, 0, 32, 32, false);
    static final PlantMesh.Mat EYES = new PlantMesh.Mat(80, 0, 8, 8, true);
    static final PlantMesh.Mat FLOWER = new PlantMesh.Mat(88, 0, 8, 8, true);
    static final PlantMesh.Mat BUD = new PlantMesh.Mat(88, 8, 8, 8, false);
    static final PlantMesh.Mat LEAF = new PlantMesh.Mat(48, 32, 8, 12, true);
    static final PlantMesh.Mat LEAF_R = new PlantMesh.Mat(56, 32, 8, 10, true);
    static final PlantMesh.Mat LEAF_D = new PlantMesh.Mat(64, 32, 8, 12, true);
    static final PlantMesh.Mat SEPAL = new PlantMesh.Mat(72, 32, 8, 12, true);
    static final PlantMesh.Mat PETAL = new PlantMesh.Mat(48, 48, 12, 12, true);
    static final PlantMesh.Mat PETAL_IN = new PlantMesh.Mat(60, 48, 12, 12, true);
    private static final PlantMesh.Mat[] LEAVES = {LEAF, LEAF_R, LEAF_D};

    /**
     * Each pair blends by one parameter, so both parts must come from the same call sequence and
     * hash seeds. Otherwise quad i of one key would morph into an unrelated quad of the other.
     */
    record Shape(PlantMesh.Part knot0, PlantMesh.Part knot1,
                         PlantMesh.Part knotDead0, PlantMesh.Part knotDead1,
                         PlantMesh.Part young0, PlantMesh.Part young1,
                         PlantMesh.Part ripening0, PlantMesh.Part ripening1,
                         PlantMesh.Part open0, PlantMesh.Part open1,
                         PlantMesh.Part bloomDead0, PlantMesh.Part bloomDead1) {
        /**
         * Bloom keys are built at the ripeness where their stage starts and ends (0, RIPENING,
         * OPENING, 1). knotHeight is linear in ripe and the knot pair blends by p, so at each
         * boundary the bloom sits on the knot top. The open pair mixes stages 2 and 3, which share
         * one code path and so one quad layout.
         */
        static Shape of(boolean tall, boolean turret) {
            return new Shape(
                    knot(tall, turret, 0, false), knot(tall, turret, 1, false),
                    knot(tall, turret, 0, true), knot(tall, turret, 1, true),
                    bloom(tall, 0.0, 0),              // sprout
                    bloom(tall, RIPENING, 0),         //   into the grown sprout
                    bloom(tall, RIPENING, 1),         // closed bud
                    bloom(tall, OPENING, 1),          //   into the full bud
                    bloom(tall, OPENING, 2),          // opening flower
                    bloom(tall, 1.0, 3),              //   into the open flower
                    bloom(tall, 0.0, 4),              // withered bloom
                    bloom(tall, 1.0, 4));             //   at full ripeness
        }
    }

    /**
     * All meshes are built once at class load; shapeOf only selects one, so drawing never builds
     * meshes.
     */
    static final Shape SMALL = Shape.of(false, false);
    static final Shape TALL = Shape.of(true, false);
    static final Shape TURRET = Shape.of(false, true);

    /** Progress thresholds between the young, ripening and open bloom stages. */
    static final float RIPENING = 0.5f, OPENING = 0.88f;

    private float progress, beat, age;
    private boolean dead;
    private Shape shape = SMALL;
    /**
     * This is reused every frame, and rotationY overwrites it, so nothing carries over between
     * frames.
     */
    private final Quaternionf twist = new Quaternionf();

    /** Two soft thumps per period, in [0, 1]. */
    public static float heartbeat(float phase) {
        // This takes the fractional part, negative phase included. The first thump on [0, 0.16)
        // peaks at 1 at t = 0.08, and the second on [0.20, 0.36) peaks at 0.6 at t = 0.28. The
        // period is silent after that; with beat / 40 each period lasts 40 ticks.
        float t = phase - Mth.floor(phase);
        if (t < 0.16f) {
            float s = Mth.sin((float) Math.PI * t / 0.16f);
            return s * s;
        }
        if (t >= 0.20f && t < 0.36f) {
            float s = Mth.sin((float) Math.PI * (t - 0.20f) / 0.16f);
            return 0.6f * s * s;
        }
        return 0;
    }

    static Shape shapeOf(CoreGrowthEntity.Kind kind) {
        return kind == CoreGrowthEntity.Kind.TURRET ? TURRET : kind.tall ? TALL : SMALL;
    }

    @Override
    public void prepareMobModel(CoreGrowthEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // The values are captured here because draw receives only the pose and buffer. renderGlow
        // reuses them within the same frame.
        progress = entity.getProgress(partialTick);
        beat = entity.beatTicks(partialTick);
        dead = ColonyWithering.withering(entity);
        shape = shapeOf(entity.kind());
    }

    @Override
    public void setupAnim(CoreGrowthEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        age = ageInTicks;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight,
                               int packedOverlay, int color) {
        draw(poseStack, vertexConsumer, packedLight, packedOverlay, color, false);
    }

    /** Emissive pass at full brightness, drawn by the renderer's glow layer. */
    void renderGlow(PoseStack poseStack, VertexConsumer vertexConsumer, int color) {
        if (dead) {
            return; // withered growths do not glow
        }
        draw(poseStack, vertexConsumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color, true);
    }

    private void draw(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay,
                      int color, boolean glow) {
        // Progress maps onto 1200 ticks, so the 160-tick birth spans p in [0, 0.133]. Over it sx
        // goes from 0.7 to 1 and sy from 0.05 to 1.
        float p = Mth.clamp(this.progress, 0, 1);
        float ticks = p * 1200f;
        poseStack.pushPose();
        // This cancels the living-entity renderer's 1.501 downward shift, so the scale below
        // pivots at the feet. Y is flipped here and negative y is up, which is why knot and bloom
        // heights are negative.
        poseStack.translate(0, 1.5f + 0.001f, 0);
        // Birth: the vine grows out of the ground over the first 160 ticks of progress.
        float grow = smooth(Mth.clamp(ticks / 160f, 0, 1));
        float sx = 0.7f + 0.3f * grow, sy = 0.05f + 0.95f * grow;
        if (!dead) {
            // Heartbeat: each beat is a small swell, its amplitude building with ripeness.
            float amp = 0.03f + 0.05f * p;
            float f = heartbeat(beat / 40f);
            sx *= 1f + 0.6f * amp * f;
            sy *= 1f + 0.3f * amp * f;
            // Convulsions: a brief yaw flutter in the last 5 % of the ripeness range.
            float conv = Mth.clamp((p - 0.95f) / 0.05f, 0, 1);
            if (conv > 0) {
                poseStack.mulPose(this.twist.rotationY(0.05f * conv * Mth.sin(age * 3.1f)));
            }
        }
        poseStack.scale(sx, sy, sx);
        PoseStack.Pose pose = poseStack.last();
        Shape s = this.shape;
        if (dead) {
            // A withered growth blends its dead knot and bloom keys by ripeness.
            emit(pose, vertexConsumer, s.knotDead0, s.knotDead1, p, glow, color, light, overlay);
            emit(pose, vertexConsumer, s.bloomDead0, s.bloomDead1, p, glow, color, light, overlay);
        } else {
            emit(pose, vertexConsumer, s.knot0, s.knot1, p, glow, color, light, overlay);
            // Bloom stage by progress: young below RIPENING, ripening up to OPENING,
            // then the flower opens.
            if (p < RIPENING) {
                // Each stage remaps p to its own 0..1, so p = 0.25 gives t = 0.5 in the young pair
                // and p = 0.69 gives t = 0.5 in the ripening pair. Keys on either side of a
                // boundary share their ripeness, so a switch changes the mesh, not the height.
                emit(pose, vertexConsumer, s.young0, s.young1, p / RIPENING, glow, color, light, overlay);
            } else if (p < OPENING) {
                emit(pose, vertexConsumer, s.ripening0, s.ripening1, (p - RIPENING) / (OPENING - RIPENING), glow, color, light, overlay);
            } else {
                emit(pose, vertexConsumer, s.open0, s.open1, smooth((p - OPENING) / (1f - OPENING)), glow, color, light, overlay);
            }
        }
        poseStack.popPose();
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer vc, PlantMesh.Part a, PlantMesh.Part b,
                             float t, boolean glow, int color, int light, int overlay) {
        // The two keys may differ in quad count, so only the shared leading quads are drawn. The
        // glow pass stops at glowEnd(), so build order against glowHere() decides what glows.
        PlantMesh.emitBlend(pose, vc, a, b, t,
                glow ? Math.min(a.glowEnd(), b.glowEnd()) : Math.min(a.quads(), b.quads()),
                color, light, overlay);
    }

    /** Smoothstep on [0, 1]. */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    // ==== Mesh builders ================================================================================

    private static double h01(int... key) {
        return PlantMesh.h01(key);
    }

    /** Knot height by ripeness and state; the bloom sits on top of it in every state. */
    static double knotHeight(boolean tall, double ripe, boolean dead) {
        // A small ripe knot is 17 tall and a tall one 30. Young knots are 55 % of that (small:
        // 9.35) and withered ones 78 %.
        return (tall ? 30.0 : 17.0) * (0.55 + 0.45 * ripe) * (dead ? 0.78 : 1.0);
    }

    /** @param ripe 0 = young, 1 = full knot  @param dead withered pose */
    static PlantMesh.Part knot(boolean tall, boolean turret, double ripe, boolean dead) {
        PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
        double H = knotHeight(tall, ripe, dead);
        double Rb = 7.0;                                // base radius
        double k = 0.6 + 0.4 * ripe;                    // body scale by ripeness
        // This is a face bitmask with 63 meaning all six faces. 62 leaves out the face that the
        // EYES box covers with mask 1, and the tall trunk draws every face because its eyes sit on
        // the head box.
        int sides = 62;                                 // every face but the eye face (bit 1)
        // Body with the eyes on one face.
        if (tall) {
            // tall: trunk with a head box on top
            double bh = 15.0 * k;
            b.box(SHADOW, SHADOW, SHADOW,
                    7.0 * k, bh, 5.5 * k, PlantMesh.Xf.I, 1, false, sides | 1);
            PlantMesh.Xf head = PlantMesh.Xf.at(0, -bh, 0);
            b.box(SHADOW, SHADOW, SHADOW,
                    6.0 * k, 6.0 * k, 6.0 * k, head, 2, false, sides);
            b.box(EYES, EYES, EYES,
                    6.0 * k, 6.0 * k, 6.0 * k, head, 2, false, 1);
        } else {
            b.box(SHADOW, SHADOW, SHADOW,
                    9.0 * k, 8.0 * k, 9.0 * k, PlantMesh.Xf.I, 3, false, sides);
            b.box(EYES, EYES, EYES,
                    9.0 * k, 8.0 * k, 9.0 * k, PlantMesh.Xf.I, 3, false, 1);
        }
        b.glowHere();
        // Vines winding up the knot: 9 on tall growths, 7 otherwise.
        int nv = tall ? 9 : 7;
        for (int v = 0; v < nv; v++) {
            // Vines are spread evenly with up to 0.5 rad of jitter, and alternate vines wind
            // opposite ways. Hash keys depend only on vine and slot index, never on ripe or dead,
            // so every knot key lays out the same quads.
            double a0 = v * 2 * Math.PI / nv + h01(931, v) * 0.5;
            double turns = (0.55 + 0.35 * h01(932, v)) * (v % 2 == 0 ? 1 : -1);
            double hv = H * (0.75 + 0.3 * h01(933, v));
            double rTop = 1.5 + 1.5 * h01(934, v);
            double rr = Rb * (0.95 + 0.15 * h01(935, v));
            double bulge = tall ? 1.6 : 1.0;
            int n = tall ? 14 : 10;
            double[][] pts = PlantMesh.Builder.helix(0, 0, 0.3, -hv, turns, n, a0, 0.7, 936 + v,
                    t -> rr + (rTop - rr) * Math.pow(t, 1.4) + bulge * Math.sin(Math.PI * t) * 0.6);
            if (dead) {
                // withered vines splay outward and sag
                for (int i = 0; i <= n; i++) {
                    // f runs from 0 at the base to 1 at the tip. The tip moves out 25 % in XZ and
                    // loses 15 % of its height, while the base stays put.
                    double f = (double) i / n;
                    pts[i] = PlantMesh.v(pts[i][0] * (1 + 0.25 * f),
                            pts[i][1] * (1 - 0.15 * f * f),
                            pts[i][2] * (1 + 0.25 * f));
                }
            }
            double[] radii = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // Thickness tapers from 1.05 at the base to 0.5 at the tip.
                radii[i] = 1.05 - 0.55 * i / n;
            }
            b.chain(v % 3 != 0 ? VINE : VINE_W, pts, radii, 940 + v);
            // Leaves along the vine, about a quarter of the slots left empty; withered
            // leaves droop further.
            for (int j = 2; j < n; j += 2) {
                // The skip test uses the same seeds in every key. A ripe-dependent skip would
                // change the quad count between the two blended keys.
                if (h01(941, v, j) < 0.25) {
                    continue;
                }
                double[] q = pts[j];
                // This is the yaw that out() turns back into this point's outward XZ direction, so
                // leaves face away from the knot axis.
                double yaw = Math.atan2(-q[0], -q[2]);
                double startT = dead ? 2.0 : 1.05, endT = dead ? 2.7 : 1.55;
                b.petal(LEAVES[(v + j) % 3], 3.6 + 1.4 * ripe, 2.4 + 1.6 * ripe, 2.2 + 1.8 * ripe,
                        startT, endT, yaw + (h01(942, v, j) - 0.5) * 0.8, q,
                        (h01(943, v, j) - 0.5) * 0.8);
            }
        }
        // Root limbs around the base, growing with ripeness; on turrets they reach out
        // past the hull edge and climb up its side.
        for (int r = 0; r < 5; r++) {
            double ang = r * 2 * Math.PI / 5 + 0.4;
            double L = 7.0 + 3.0 * h01(951, r) + 2.0 * ripe;
            double s = Math.sin(ang), c = Math.cos(ang);
            if (turret) {
                // from the core rim to the hull edge in this direction
                double edge = 8.0 / Math.max(Math.abs(s), Math.abs(c));
                // Positive y lies below the base plane, so the last two points sit past the rim at
                // y = 2.5 and 2.5 + L / 2.
                double[][] pts = {
                        PlantMesh.v(s * (Rb - 1.5), 0, c * (Rb - 1.5)),
                        PlantMesh.v(s * (edge - 0.4), 0.3, c * (edge - 0.4)),
                        PlantMesh.v(s * (edge + 0.5), 2.5, c * (edge + 0.5)),
                        PlantMesh.v(s * (edge + 0.7), 2.5 + L * 0.5, c * (edge + 0.7))
                };
                b.chain(ROOT, pts, new double[]{1.2, 0.9, 0.6, 0.4}, 952 + r);
            } else {
                // The points swing 0.15 and then 0.05 rad off the root angle so the root curves.
                // They end up to 0.7 below the base plane.
                double[][] pts = {
                        PlantMesh.v(s * (Rb - 1.5), 0, c * (Rb - 1.5)),
                        PlantMesh.v(Math.sin(ang + 0.15) * (Rb + L * 0.5), 0.4, Math.cos(ang + 0.15) * (Rb + L * 0.5)),
                        PlantMesh.v(Math.sin(ang + 0.05) * (Rb + L), 0.7, Math.cos(ang + 0.05) * (Rb + L))
                };
                b.chain(ROOT, pts, new double[]{1.2, 0.8, 0.4}, 952 + r);
            }
        }
        return b.build();
    }

    /** Direction (XZ) at yaw; -z is the yaw-0 forward. */
    private static double[] out(double yaw, double r) {
        return PlantMesh.v(-Math.sin(yaw) * r, 0, -Math.cos(yaw) * r);
    }

    /** 0 sprout: stem + 4-sepal cap. 1 closed bud. 2 flower about to open. 3 open flower.
     *  4 withered bloom. */
    static PlantMesh.Part bloom(boolean tall, double ripe, int stage) {
        PlantMesh.Builder b = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
        boolean dead = stage == 4;
        // The stem base is at topY + 1.0 = -H + 0.5, which puts it 0.5 inside the knot top.
        double topY = -knotHeight(tall, ripe, dead) - 0.5;
        PlantMesh.Xf stem = new PlantMesh.Xf((dead ? PlantMesh.rotZYX(0.3, 0, 1.5) : PlantMesh.rotZYX(-0.1, 0, 0.15)).r, PlantMesh.v(0.3, topY + 1.0, 0.2));
        double sl = 3.0 + 1.5 * ripe;
        // This is the bud frame at the stem tip. Petals and sepals are placed in it so they follow
        // the stem's tilt.
        PlantMesh.Xf bud = stem.mul(PlantMesh.Xf.at(0, -sl, 0));
        double bs = 0.6 + 0.6 * ripe;
        double[] o = PlantMesh.v(0, 0, 0);
        int all = 63;
        switch (stage) {
            case 0: { // sprout: 4 sepals capping the stem
                b.glowHere();
                for (int k = 0; k < 4; k++) {
                    double yaw = k * Math.PI / 2 + 0.3;
                    b.petal(SEPAL, 3.0, 2.2, 2.4, 0.25, -0.35, yaw,
                            out(yaw, 0.9), 0, bud);
                }
                break;
            }
            case 1: { // closed bud: petals wrapped around the bud
                for (int k = 0; k < 5; k++) {
                    double yaw = k * 2 * Math.PI / 5 + 0.3;
                    b.petal(PETAL, 3.4, 2.6, 2.8, 0.12, -0.25, yaw, out(yaw, 1.0), 0, bud);
                }
                // the bud core, with the sepals around its base
                b.glowHere();
                b.box(BUD, BUD, BUD,
                        2.6, 4.0, 2.6, bud, 9, false, all);
                for (int k = 0; k < 4; k++) {
                    double yaw = k * Math.PI / 2;
                    b.petal(SEPAL, 3.4, 2.4, 2.4, 0.5, 0.25, yaw, out(yaw, 1.3), 0, bud);
                }
                break;
            }
            case 2:
            case 3: { // flower: stage 2 about to open, stage 3 fully open
                boolean open = stage == 3;
                // outer petals
                for (int k = 0; k < 5; k++) {
                    double yaw = k * 2 * Math.PI / 5 + 0.3;
                    b.petal(PETAL, open ? 5.5 : 3.6, open ? 3.0 : 2.6, open ? 3.8 : 2.9,
                            open ? 1.0 : 0.12, open ? 1.75 : -0.25, yaw, open ? out(yaw, 1.2) : out(yaw, 1.0), 0, bud);
                }
                // inner petals, offset by half a petal
                for (int k = 0; k < 5; k++) {
                    double yaw = k * 2 * Math.PI / 5 + 0.3 + Math.PI * 2 / 5 / 2;
                    b.petal(PETAL_IN, open ? 3.6 : 2.4, open ? 2.2 : 1.8, open ? 2.6 : 2.0,
                            open ? 0.55 : 0.05, open ? 1.05 : -0.2, yaw, open ? out(yaw, 0.8) : out(yaw, 0.5), 0, bud);
                }
                // flower centre
                double f = open ? 1.4 : 0.5;
                double fy = open ? -0.4 : -2.0;
                b.flatQuad(FLOWER, bud.p(PlantMesh.v(-f, fy, -f)), bud.p(PlantMesh.v(f, fy, -f)),
                        bud.p(PlantMesh.v(f, fy, f)), bud.p(PlantMesh.v(-f, fy, f)));
                // sepals behind the petals
                b.glowHere();
                for (int k = 0; k < 4; k++) {
                    double yaw = k * Math.PI / 2;
                    b.petal(SEPAL, open ? 3.0 : 3.4, open ? 2.0 : 2.4, open ? 2.0 : 2.4,
                            open ? 1.9 : 0.5, open ? 2.4 : 0.25, yaw, open ? out(yaw, 1.0) : out(yaw, 1.3), 0, bud);
                }
                break;
            }
            default: { // withered bloom: drooping sepals and petals, scaled by ripeness
                b.glowHere();
                for (int k = 0; k < 4; k++) {
                    b.petal(SEPAL, 3.0 * bs + 1.0, 2.5 * bs + 1.0, 2.5 * bs + 1.0,
                            2.4, 2.9, k * Math.PI / 2, o, 0, bud);
                }
                for (int k = 0; k < 5; k++) {
                    b.petal(PETAL, 3.5 * bs, 2.5 * bs, 3.0 * bs,
                            2.2, 2.8, k * 2 * Math.PI / 5 + 0.3, o, 0, bud);
                }
                break;
            }
        }
        // Stem last in every stage.
        b.box(VINE, VINE, VINE, 1.4, sl, 1.4, stem, 7, false, all);
        return b.build();
    }
}
