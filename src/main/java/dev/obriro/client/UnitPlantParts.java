package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

/**
 * The plant parts the colony units wear, built with {@link PlantMesh}, and
 * the render layers that draw them on the worker, brute and barge models.
 *
 * Every part keeps its quads in two runs: the main run first, then the fine
 * detail after {@code fineFromHere()}. Inside {@link #FINE_DISTANCE} all of
 * it draws; past that, only the main run.
 */
final class UnitPlantParts {
    /** The plant part texture, and its grey variant for withering units. */
    static final ResourceLocation TEXTURE =
        ObriRoMod.id("textures/entity/unit_parts.png");
    static final ResourceLocation GREY =
        ObriRoMod.id("textures/entity/unit_parts_grey.png");
    /** Emissive texture for the barge's glowing sac. */
    static final ResourceLocation GLOW =
        ObriRoMod.id("textures/entity/unit_parts_glow.png");
    /**
     * This is built from GLOW, so it must stay below that field.
     */
    private static final RenderType GLOW_TYPE =
        PlantMesh.GLOW_TYPE.apply(GLOW);

    /** Close range, in blocks — inside this every part draws in full. */
    static final double FINE_DISTANCE = 24.0;

    /** Regions of the part texture. */
    static final PlantMesh.Mat SAC = new PlantMesh.Mat(0, 0, 32, 32, false);
    static final PlantMesh.Mat GNARL = new PlantMesh.Mat(32, 0, 32, 32, false);
    static final PlantMesh.Mat VINE = new PlantMesh.Mat(0, 32, 16, 32, false);
    static final PlantMesh.Mat ROOT = new PlantMesh.Mat(16, 32, 16, 32, false);
    static final PlantMesh.Mat THORN = new PlantMesh.Mat(32, 32, 8, 16, false);
    static final PlantMesh.Mat STRAND = new PlantMesh.Mat(40, 32, 8, 16, false);
    static final PlantMesh.Mat LEAF_BIG = new PlantMesh.Mat(48, 32, 12, 16, true);
    static final PlantMesh.Mat THORN_TIP = new PlantMesh.Mat(60, 32, 4, 12, true);
    static final PlantMesh.Mat LEAF = new PlantMesh.Mat(32, 48, 8, 12, true);
    /** Shelf growths and their stalks. */
    static final PlantMesh.Mat SHELF = new PlantMesh.Mat(40, 48, 16, 8, false);
    static final PlantMesh.Mat STALK = new PlantMesh.Mat(56, 48, 8, 8, false);

    /**
     * Thorn crowns: {angle°, length, lean, side, thickness, ring factor,
     * y offset, split}. A non-zero split draws the thorn without a tip and
     * adds a short tipped spur pointing along the ring.
     */
    static final double[][] WORKER_CROWN = {
        {6, 4.8, 0.85, 0.15, 0.58, 1.00, 0.0, 0}, {29, 2.4, 1.5, -0.3, 0.38, 0.92, 0.5, 0},
        {44, 5.6, 0.55, 0.05, 0.62, 1.03, -0.2, 0}, {81, 1.5, 0.8, 0.0, 0.55, 0.97, 0.3, 1},
        {101, 3.9, 0.7, 0.45, 0.48, 0.90, 0.0, 0}, {148, 6.3, 1.05, -0.1, 0.66, 1.05, -0.4, 0},
        {161, 2.1, 1.7, 0.35, 0.34, 0.95, 0.6, 0}, {203, 3.5, 0.75, -0.4, 0.50, 1.00, 0.1, 0},
        {288, 4.9, 1.25, 0.25, 0.55, 0.94, -0.3, 0}, {316, 2.7, 0.45, -0.15, 0.40, 1.02, 0.4, 0},
        {334, 5.2, 1.35, 0.5, 0.52, 0.98, 0.0, 0}};
    /** {angle°, length, droop, thickness, y} for the worker's flank thorns. */
    static final double[][] WORKER_SIDES = {
        {12, 2.6, 0.10, 0.45, -1.4}, {63, 1.9, -0.20, 0.38, 0.4},
        {95, 3.2, 0.25, 0.50, -0.6}, {170, 2.2, 0.0, 0.42, 1.2},
        {241, 3.0, 0.30, 0.48, -1.0}, {300, 1.7, -0.10, 0.36, 0.2}};
    static final double[][] BRUTE_CROWN = {
        {14, 4.9, 0.55, 0.10, 0.58, 1.00, 0.0, 0}, {49, 3.0, 0.95, -0.35, 0.44, 0.88, 0.4, 0},
        {68, 6.0, 0.35, 0.20, 0.64, 1.06, -0.3, 0}, {126, 1.4, 0.90, 0.0, 0.52, 0.95, 0.2, 1},
        {172, 4.3, 0.80, -0.20, 0.50, 1.02, 0.0, 0}, {193, 2.6, 1.30, 0.40, 0.38, 0.90, 0.5, 0},
        {303, 6.4, 0.60, -0.15, 0.62, 1.04, -0.4, 0}, {337, 2.9, 1.15, 0.30, 0.40, 0.93, 0.3, 0}};
    static final double[][] BARGE_CROWN = {
        {22, 2.6, 0.90, 0.20, 0.42, 1.00, 0.0, 0}, {71, 1.7, 1.40, -0.30, 0.34, 0.90, 0.4, 0},
        {148, 3.1, 0.60, 0.10, 0.46, 1.05, -0.3, 0}, {205, 1.0, 0.80, 0.0, 0.40, 1.00, 0.2, 1},
        {318, 2.3, 1.20, 0.40, 0.38, 0.95, 0.1, 0}};

    /** Forward tilt, in radians, of the barge's hanging front strands. */
    static final float HUNCH = 0.36f;
    /** Centre of the barge's sac in body-bone space. */
    static final double SAC_X = 0, SAC_Y = 3.5, SAC_Z = 6.5;

    /** One part per humanoid bone. */
    record Set(PlantMesh.Part head, PlantMesh.Part body, PlantMesh.Part rightArm,
               PlantMesh.Part leftArm, PlantMesh.Part rightLeg, PlantMesh.Part leftLeg) {}

    /**
     * These static initialisers run in textual order, after the crown tables and texture regions
     * above. If they moved higher, the builders would read null arrays and unset regions.
     */
    static final Set WORKER = worker(false), WORKER_DEAD = worker(true);
    static final Set BRUTE = brute(false), BRUTE_DEAD = brute(true);
    static final Set BARGE = barge(false), BARGE_DEAD = barge(true);

    static {
        // Quad counts of every set, full and far.
        ObriRoMod.LOGGER.info("Unit plant parts (quads, all / past {} blocks): "
            + "Worker {} / {}, Brute {} / {}, Barge {} / {} ({} glowing)",
            (int) FINE_DISTANCE, total(WORKER, false), total(WORKER, true),
            total(BRUTE, false), total(BRUTE, true), total(BARGE, false),
            total(BARGE, true), BARGE.body().glowEnd());
    }

    private UnitPlantParts() {}

    /**
     * Used only by the load-time log.
     */
    private static int total(Set s, boolean far) {
        int n = 0;
        for (PlantMesh.Part p : new PlantMesh.Part[]{s.head, s.body, s.rightArm,
                s.leftArm, s.rightLeg, s.leftLeg}) {
            // Far counts only the main run, matching what draws past FINE_DISTANCE.
            n += far ? p.mainEnd() : p.quads();
        }
        return n;
    }

    // ===== shared drawing =====

    /**
     * A ring of thorns at height y around an ellipse of radii sx and sz, one
     * thorn per spec row, each leaning outward and sideways along the ring.
     */
    static void crown(PlantMesh.Builder b, double[][] spec, double sx, double sz,
                      double y, int seed) {
        for (int k = 0; k < spec.length; k++) {
            double[] c = spec[k];
            double a = Math.toRadians(c[0]);
            double len = c[1], lean = c[2], side = c[3], big = c[4],
                rf = c[5], by = c[6];
            // Start point on the ellipse, scaled by the ring factor. For worker row 0 (6°, rf 1.0,
            // radius 7.6) it is x 7.56, z 0.79, at y -5.8.
            double[] start = PlantMesh.v(sx * rf * Math.cos(a), y + by,
                sz * rf * Math.sin(a));
            double[] out = PlantMesh.v(Math.cos(a), 0, Math.sin(a));
            double[] tan = PlantMesh.v(-Math.sin(a), 0, Math.cos(a));
            // The -1 in y dominates the direction, with lean pushing outward and side along the
            // ring. For angle 0, lean 0.85, side 0.15 this gives (0.85, -1, 0.15), normalised to
            // about (0.64, -0.76, 0.11).
            double[] dir = PlantMesh.norm(PlantMesh.v(out[0] * lean + tan[0] * side,
                -1, out[2] * lean + tan[2] * side));
            // In a split row the main thorn gets a null tip. The spur's seed, seed*13+50+k, stays
            // clear of the main seeds, seed*13+k, as long as a table has no more than 50 rows.
            if (c[7] != 0) {
                b.thorn(THORN, null, start, dir, len, big, seed * 13 + k, 0);
                // A short tipped spur further in, pointing back along the ring.
                b.thorn(THORN, THORN_TIP, PlantMesh.v(start[0] * 0.55, y + 0.2,
                    start[2] * 0.55), PlantMesh.norm(PlantMesh.v(-tan[0], 0.12,
                    -tan[2])), 2.2, 0.32, seed * 13 + 50 + k, 0);
            } else {
                b.thorn(THORN, THORN_TIP, start, dir, len, big, seed * 13 + k, side * 1.5);
            }
        }
    }

    /** Thorns pointing straight outward from an ellipse of radii sx and sz. */
    static void sideThorns(PlantMesh.Builder b, double[][] spec, double sx,
                           double sz, int seed) {
        for (int k = 0; k < spec.length; k++) {
            double[] c = spec[k];
            double a = Math.toRadians(c[0]);
            double[] start = PlantMesh.v(sx * Math.cos(a), c[4], sz * Math.sin(a));
            double[] dir = PlantMesh.norm(PlantMesh.v(Math.cos(a), -c[2],
                Math.sin(a)));
            b.thorn(THORN, THORN_TIP, start, dir, c[1], c[3], seed * 13 + k, 0);
        }
    }

    /**
     * The worker: a thorn crown on the body, shelf growths and hanging
     * strands, leaves, claws and vines on the arms, and root toes on the legs.
     */
    static Set worker(boolean dead) {
        // Seed base for this unit. Offsets added below stay under 100, keeping each unit's seeds
        // apart.
        final int S = 2600;
        PlantMesh.Builder body = new PlantMesh.Builder();
        crown(body, WORKER_CROWN, 7.6, 7.6, -5.8, S);

        // Two shelf growths stacked on the left side.
        for (int k = 0; k < 2; k++) {
            // k = 0 gives 3.6 × 0.8 × 2.8 at y 1.0, z -2.0. k = 1 gives 2.6 × 0.8 × 2.3 at y 3.6,
            // z 1.0.
            body.box(SHELF, SHELF, STALK, 3.6 - k, 0.8, 2.8 - 0.5 * k,
                PlantMesh.Xf.at(-9.4, 1.0 + 2.6 * k, -2.0 + 3.0 * k),
                0, false, 63);
        }

        // Everything above draws at any range; everything below draws only within FINE_DISTANCE.
        body.fineFromHere();
        sideThorns(body, WORKER_SIDES, 8.0, 8.0, S + 11);
        // Strands hanging along the back and the left side.
        double[][] fronts = new double[9][];
        for (int k = 0; k < 6; k++) {
            fronts[k] = PlantMesh.v(-6.0 + 2.4 * k, 8.0, -8.05);
        }
        for (int k = 0; k < 3; k++) {
            fronts[6 + k] = PlantMesh.v(-8.05, 8.0, -4.0 + 3.0 * k);
        }
        body.strandsFrom(STRAND, fronts, 2.5, 6.0, S + 21, PlantMesh.Xf.I);
        PlantMesh.Part[] arms = new PlantMesh.Part[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 fills the Set's rightArm slot with s = -1, which mirrors x and angles for the
            // other arm.
            int s = i == 0 ? -1 : 1;
            // This is +π/2 for i = 0 and -π/2 for i = 1, so each shoulder leaf turns away from the
            // body.
            double cx = s, t = -s * 3.141592653589793 / 2;
            PlantMesh.Builder ob = new PlantMesh.Builder();
            // A leaf drooping off the outer side of each shoulder.
            ob.droopLeaf(LEAF, PlantMesh.Xf.at(cx + s * 2.2, 0.5, 0), t, 3.6, 2.6, 3.2,
                dead);
            claws(ob, cx, S + 35 + s);
            ob.fineFromHere();
            ob.helixRound(VINE, PlantMesh.v(cx, -2.0, 0),
                PlantMesh.v(cx, 10.0, 0), 2.4, 2.2, 22, 0.42,
                (s < 0 ? 1.0 : 2.5), S + 31 + s);
            arms[i] = ob.build();
        }
        // WorkerLayer never draws the head slot, so the worker's head part is EMPTY.
        return new Set(PlantMesh.Part.EMPTY, body.build(), arms[0], arms[1],
            toes(16.0, 3, 4.0, 0.7, 1.0, S + 41, -1),
            toes(16.0, 3, 4.0, 0.7, 1.0, S + 43, 1));
    }

    /** Three thorn claws at the end of an arm. */
    static void claws(PlantMesh.Builder b, double cx, int seed) {
        for (int f = 0; f < 3; f++) {
            b.thorn(THORN, THORN_TIP, PlantMesh.v(cx + 0.95 * (f - 1),
                    9.3, -1.3),
                PlantMesh.norm(PlantMesh.v(0.22 * (f - 1), 0.85, -0.55)), 2.4, 0.33,
                seed * 7 + f, 0.6);
        }
    }

    /** Root toes at the foot of a leg of the given length. */
    static PlantMesh.Part toes(double legY, int n, double len, double wid,
                               double curve, int seed, int side) {
        // Calling this before any quad leaves the main run empty. The toes draw only within
        // FINE_DISTANCE and vanish past it.
        PlantMesh.Builder b = new PlantMesh.Builder().fineFromHere();
        b.rootToes(ROOT, PlantMesh.Xf.at(0, legY, 0), n, len, wid, curve, seed,
            side * 0.35);
        return b.build();
    }

    /**
     * The brute: a thorn crown on the head, two knotted stubs with leaves on
     * the chest, two strangling vine bands, claws and vines on the arms, shelf
     * growths on the right arm, and root toes on the legs.
     */
    static Set brute(boolean dead) {
        final int S = 2700;
        PlantMesh.Builder head = new PlantMesh.Builder();
        crown(head, BRUTE_CROWN, 3.2, 3.2, -8.4, S);

        PlantMesh.Builder body = new PlantMesh.Builder();

        // Two knotted stubs on the chest; withered ones bend upward.
        double[][][] st = new double[2][][];
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            int sd = i == 0 ? S + 11 : S + 17;
            double[] anchor = PlantMesh.v(s * 2.0, 2.0, 2.2);
            // Withered stubs end at y 3.0 instead of -7.0. The anchor knot is the same either way.
            double[][] pts = dead
                ? new double[][]{anchor, PlantMesh.v(s * 4.0, 0.5, 4.5),
                    PlantMesh.v(s * 5.0, 3.0, 6.0)}
                : new double[][]{anchor, PlantMesh.v(s * 4.2, -2.5, 4.2),
                    PlantMesh.v(s * 5.6, -7.0, 4.8)};
            st[i] = pts;
            body.chain(GNARL, pts, new double[]{1.2, 0.85, 0.5}, sd);
            // A big leaf at the stub's end.
            body.droopLeaf(LEAF_BIG, new PlantMesh.Xf(PlantMesh.Xf.I.r, pts[2]),
                s * 1.2, 4.2, 3.0, 3.6, dead);
        }

        // Two vine bands around the torso.
        body.strangleBand(VINE, 0, 0, 4.7, 2.8, 10.5, 0.55, 18, 0, 0,
            S + 31, 0, THORN, THORN_TIP);
        body.strangleBand(VINE, 0, 0, 4.8, 2.9, 5.5, 0.55, 18, 4.5, 0, S + 33, 0, THORN, THORN_TIP);

        // Thorns and a hanging strand on each stub.
        body.fineFromHere();
        // This second pass reuses the stub points and seeds from the first. Thorns take sd to sd+2
        // and the strand sd+5, so the two stubs' ranges (S+11 to S+16 and S+17 to S+22) never
        // meet.
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            int sd = i == 0 ? S + 11 : S + 17;
            double[][] pts = st[i];
            for (int j = 0; j < 3; j++) {
                // Thorns 0 and 1 grow from the middle knot, and thorn 2 from the stub's end.
                body.thorn(THORN, THORN_TIP, pts[j < 2 ? 1 : 2], PlantMesh.norm(PlantMesh.v(s,
                        -0.3 + 0.5 * j, 0.6 - 0.6 * j)), 2.0 + j * 0.6, 0.4,
                    sd + j, 0);
            }
            body.hangingStrand(STRAND, pts[1], 6.0, 0.3, sd + 5, PlantMesh.Xf.I);
        }

        // Thorns on the two bands.
        bandThorns(body, 0, 0, 4.7, 2.8, 10.5, 18, 0, 0, S + 31, 3);
        // Each call repeats its band's centre, radii, height, point count, tilt and seed so the
        // thorns sit on that band's ring. Change a band and its thorns together.
        bandThorns(body, 0, 0, 4.8, 2.9, 5.5, 18, 4.5, 0, S + 33, 2);

        PlantMesh.Part[] arms = new PlantMesh.Part[2];
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            double cx = s;
            PlantMesh.Builder ab = new PlantMesh.Builder();
            if (s < 0) {
                // Two shelf growths on the right arm.
                for (int k = 0; k < 2; k++) {
                    ab.box(SHELF, SHELF, STALK, 3.6 - k, 0.8, 2.6 - 0.5 * k,
                        PlantMesh.Xf.at(-4.3, 1.0 + 2.2 * k, 0), 0, false, 63);
                }
            }
            claws(ab, cx, S + 47 + s);
            ab.fineFromHere();
            ab.helixRound(VINE, PlantMesh.v(cx, -1.0, 0),
                PlantMesh.v(cx, 9.0, 0), 2.45, 1.6, 18, 0.40, 0.5 * s,
                S + 41 + s);
            ab.strandsFrom(STRAND, new double[][]{PlantMesh.v(cx + 2.05 * s,
                    7.0, -1.0),
                PlantMesh.v(cx + 2.05 * s, 8.5, 0.0)},
                3.0, 5.0, S + 45 + s, PlantMesh.Xf.I);
            arms[i] = ab.build();
        }
        return new Set(head.build(), body.build(), arms[0], arms[1],
            toes(12.0, 4, 4.2, 0.85, 0.75, S + 51, -1),
            toes(12.0, 4, 4.2, 0.85, 0.75, S + 53, 1));
    }

    /** Thorns at seeded points of a band's ring, pointing outward. */
    static void bandThorns(PlantMesh.Builder b, double cx, double cz, double ax,
                           double az, double y, int n, double tilt, double tiltTo,
                           int seed, int thorns) {
        double[][] ring = PlantMesh.Builder.ringPoints(cx, cz, ax, az, y, n,
            tilt, tiltTo, seed);
        for (int k = 0; k < thorns; k++) {
            // A hash picks the ring point. The index stays inside the ring only while h01 is below
            // 1.
            double[] p = ring[(int) (PlantMesh.h01(seed, 71, k) * n)];
            double[] out = PlantMesh.norm(PlantMesh.v(p[0] - cx, -0.4
                + PlantMesh.h01(seed, 72, k) * 0.8, p[2] - cz));
            b.thorn(THORN, THORN_TIP, p, out, 1.6 + PlantMesh.h01(seed, 73, k) * 1.4,
                0.4, seed + k, 0);
        }
    }

    /**
     * The barge: a thorn crown on the head, a lobed glowing sac on the body
     * bound by root bands and loops, root claws and vines on the arms, and
     * root toes on the legs. Withering sags the sac.
     */
    static Set barge(boolean gone) {
        final int S = 2800;
        PlantMesh.Builder head = new PlantMesh.Builder();
        crown(head, BARGE_CROWN, 4.0, 4.0, -7.0, S + 41);

        PlantMesh.Builder body = new PlantMesh.Builder();
        // The sac: overlapping lobes around its centre. These quads form the
        // glowing run drawn by the barge layer.
        double sag = gone ? 1.5 : 0.0;
        double[][] lobes = new double[][]{{9, 10, 8, 0, 0, 0}, {10.5, 7.5, 9.5, 0.3, 0.8, 0.2},
            {7.5, 11.5, 7.0, -0.4, -0.2, 0.3}, {6.0, 5.0, 6.0, 2.8, 3.6, 1.5},
            {5.0, 4.5, 5.0, -3.0, -3.4, 2.0}};
        for (double[] l : lobes) {
            body.box(SAC, SAC, SAC, l[0], l[1], l[2],
                PlantMesh.Xf.at(SAC_X + l[3], SAC_Y + l[4] + sag, SAC_Z + l[5]),
                (int) (l[0] * 7 + l[1]), true, 63);
        }
        // BargeLayer draws quads 0 to glowEnd of this body through the glow texture, so the sac
        // lobes must stay the first quads added to the body. Anything added before them would glow
        // too, and anything moved after this call would stop glowing.
        body.glowHere();

        // Three root bands around the sac, the outer two narrower.
        for (int k = 0; k < 3; k++) {
            // The bands sit at y -2.5, 1.5 and 5.5 from the sac centre.
            double y = k == 0 ? -2.5 : k == 1 ? 1.5 : 5.5;
            // This gives 0.8, 0, 0.8, so the radii are 5.0×4.4, 5.8×5.2 and 5.0×4.4.
            double shrink = Math.abs(k - 1) * 0.8;
            body.strangleBand(ROOT, 0, SAC_Z, 5.8 - shrink, 5.2 - shrink, SAC_Y + y + sag,
                0.55, 18, 1.0, k, S + 11 + k, 0, THORN, THORN_TIP);
        }

        // Two closed root loops wrapped vertically around the sac.
        for (int k = 0; k < 2; k++) {
            double ang = 0.6 + k * 1.9;
            // With 19 points, t runs from 0 to 2π inclusive, so the last point returns to the
            // first point's angle.
            double[][] braid = new double[19][];
            double[] encircle = new double[19];
            for (int i = 0; i < 19; i++) {
                double t = i / 18.0 * 2.0 * 3.141592653589793;
                double r = 6.2 + 0.3 * PlantMesh.h01(S + 21, k, i);
                // Each loop lies in a vertical plane turned ang about y (0.6 and 2.5 radians),
                // with its horizontal reach at 0.9 of r.
                braid[i] = PlantMesh.v(SAC_X + Math.cos(ang) * r * Math.sin(t) * 0.9,
                    SAC_Y + sag + r * Math.cos(t), SAC_Z + Math.sin(ang) * r * Math.sin(t) * 0.9);
                encircle[i] = 0.50;
            }
            body.chain(ROOT, braid, encircle, S + 23 + k, 0.35, 0.60, true);
        }
        // A root on each side running from the sac up to the shoulders.
        for (int s = -1; s <= 1; s += 2) {
            body.chain(ROOT, new double[][]{PlantMesh.v(s * 3.0, -1, 6),
                PlantMesh.v(s * 4.2, -0.6, 1.0), PlantMesh.v(s * 4.3, 1.5, -2.2),
                PlantMesh.v(s * 3.0, 3.5, -2.3)}, new double[]{0.6, 0.5, 0.45, 0.4},
                S + 31 + s);
        }

        body.fineFromHere();
        for (int k = 0; k < 3; k++) {
            double y = k == 0 ? -2.5 : k == 1 ? 1.5 : 5.5;
            double shrink = Math.abs(k - 1) * 0.8;
            // This repeats the band loop above, with the same y, shrink and seed per k, so the
            // thorns land on the bands. Both loops must change together.
            bandThorns(body, 0, SAC_Z, 5.8 - shrink, 5.2 - shrink, SAC_Y + y + sag, 18, 1, k,
                S + 11 + k, 2);
        }
        // Root strands hanging from the sac's lower edge, tilted by HUNCH.
        double[][] drops = new double[5][];
        for (int k = 0; k < 5; k++) {
            drops[k] = PlantMesh.v(-3.0 + 1.5 * k, SAC_Y + 6.0 + sag, SAC_Z + 0.5 * k);
        }
        // This tilts the strands by -HUNCH, which is 0.36 radians or about 20.6°.
        body.strandsFrom(ROOT, drops, 2.0, 5.0, S + 51, PlantMesh.rotZYX(-HUNCH, 0, 0));

        PlantMesh.Part[] arms = new PlantMesh.Part[2];
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? -1 : 1;
            // Fine from the start, so past FINE_DISTANCE the barge's arms draw nothing.
            PlantMesh.Builder ab = new PlantMesh.Builder().fineFromHere();
            // Three spread rootlets at the hand.
            for (int f = 0; f < 3; f++) {
                double[] knot = PlantMesh.v(0.30 * (f - 1), 10.0, -0.5 + 0.5 * f);
                ab.chain(ROOT, new double[][]{knot, PlantMesh.add(knot, PlantMesh.v(s * 0.5
                    * (f - 1), 2.5, -0.8)), PlantMesh.add(knot, PlantMesh.v(s * 0.9 * (f - 1),
                    4.6, -0.3))}, new double[]{0.32, 0.28, 0.25}, S + f + (s > 0 ? 10 : 0));
            }
            ab.helixRound(VINE, PlantMesh.v(0, -1, 0), PlantMesh.v(0, 9, 0), 1.4, 2.0, 18,
                0.32, s, S + 20 + s);
            arms[i] = ab.build();
        }
        return new Set(head.build(), body.build(), arms[0], arms[1],
            toes(12.0, 3, 3.0, 0.5, 1.0, S + 31, -1),
            toes(12.0, 3, 3.0, 0.5, 1.0, S + 33, 1));
    }

    // ===== drawing =====

    /** One part drawn against a model's bone pose; near draws the fine run too. */
    static void bone(PoseStack pose, VertexConsumer out, ModelPart bone,
                     PlantMesh.Part part, boolean fine, int light, int overlay) {
        // Empty parts and hidden bones return before the push, so the pose stack stays balanced
        // either way.
        if (part.quads() == 0 || !bone.visible) {
            return;
        }
        pose.pushPose();
        bone.translateAndRotate(pose);
        // Near draws all quads; far draws only up to mainEnd.
        PlantMesh.emit(pose.last(), out, part, 0, fine ? part.quads() : part.mainEnd(),
            light, overlay);
        pose.popPose();
    }

    /** Whether a unit is near enough to be worth the full part. */
    static boolean near(LivingEntity unit) {
        return Minecraft.getInstance().getEntityRenderDispatcher()
            .distanceToSqr(unit) < FINE_DISTANCE * FINE_DISTANCE;
    }

    /** Draw a part set against a humanoid model's bone poses. */
    static void humanoid(HumanoidModel<?> model, Set s, PoseStack pose,
                         VertexConsumer out, LivingEntity unit,
                         int light, int overlay) {
        // Decided once per unit, so all bones switch between full and main-only together.
        boolean fine = near(unit);
        // Baby models: the head at 0.75 scale, everything else at 0.5.
        if (model.young) {
            // This push covers only the head. The 0.5-scale push opened after it stays open
            // through the other bones.
            pose.pushPose();
            pose.scale(0.75F, 0.75F, 0.75F);
            pose.translate(0.0F, 1.0F, 0.0F);
            bone(pose, out, model.head, s.head(), fine, light, overlay);
            pose.popPose();
            pose.pushPose();
            pose.scale(0.5F, 0.5F, 0.5F);
            pose.translate(0.0F, 1.5F, 0.0F);
        } else {
            bone(pose, out, model.head, s.head(), fine, light, overlay);
        }
        bone(pose, out, model.body, s.body(), fine, light, overlay);
        bone(pose, out, model.rightArm, s.rightArm(), fine, light, overlay);
        bone(pose, out, model.leftArm, s.leftArm(), fine, light, overlay);
        bone(pose, out, model.rightLeg, s.rightLeg(), fine, light, overlay);
        bone(pose, out, model.leftLeg, s.leftLeg(), fine, light, overlay);
        if (model.young) {
            // Closes the 0.5-scale push opened for baby models.
            pose.popPose();
        }
    }

    // ===== renderer layers =====

    /** Draws the worker's plant parts on its model. */
    static final class WorkerLayer extends RenderLayer<CoreWorkerEntity, WorkerModel> {
        WorkerLayer(RenderLayerParent<CoreWorkerEntity, WorkerModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           CoreWorkerEntity worker, float limb, float speed, float partial,
                           float tick, float yaw, float pitch) {
            if (worker.isInvisible()) {
                return;
            }
            // The dead set and the grey texture are always chosen together.
            boolean gone = ColonyWithering.withering(worker);
            Set s = gone ? WORKER_DEAD : WORKER;
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(
                gone ? GREY : TEXTURE));
            // Overlay coordinates with zero white flash, so the parts take the same hurt tint as
            // the unit.
            int overlay = LivingEntityRenderer.getOverlayCoords(worker, 0.0F);
            boolean fine = near(worker);
            WorkerModel model = this.getParentModel();
            // The arms are drawn inside the body bone's pose.
            pose.pushPose();
            // The arm bones are posed inside the body bone. Its transform stays on the stack until
            // both arms are drawn; popping it first would place the arms wrongly.
            model.body().translateAndRotate(pose);
            // The body is emitted directly, so it skips bone()'s empty and visibility checks.
            PlantMesh.emit(pose.last(), out, s.body(), 0, fine
                ? s.body().quads() : s.body().mainEnd(), light, overlay);
            bone(pose, out, model.rightArm(), s.rightArm(), fine, light, overlay);
            bone(pose, out, model.leftArm(), s.leftArm(), fine, light, overlay);
            pose.popPose();
            bone(pose, out, model.rightLeg(), s.rightLeg(), fine, light, overlay);
            bone(pose, out, model.leftLeg(), s.leftLeg(), fine, light, overlay);
        }
    }

    /** Draws the brute's plant parts on its zombie model. */
    static final class BruteLayer extends RenderLayer<Zombie, ZombieModel<Zombie>> {
        BruteLayer(RenderLayerParent<Zombie, ZombieModel<Zombie>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           Zombie brute, float limb, float speed, float partial,
                           float tick, float yaw, float pitch) {
            if (brute.isInvisible()) {
                return;
            }
            boolean gone = ColonyWithering.withering(brute);
            humanoid((HumanoidModel<?>) (Object) this.getParentModel(),
                gone ? BRUTE_DEAD : BRUTE, pose, buffers.getBuffer(
                    RenderType.entityCutoutNoCull(gone ? GREY : TEXTURE)), brute,
                light, LivingEntityRenderer.getOverlayCoords(brute, 0.0F));
        }
    }

    /**
     * Draws the barge's plant parts on its skeleton model, and its sac again
     * at full brightness through the glow texture while it is not withering.
     */
    static final class BargeLayer
            extends RenderLayer<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> {
        BargeLayer(RenderLayerParent<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           CoreBargeEntity barge, float limb, float speed,
                           float partial, float tick, float yaw, float pitch) {
            if (barge.isInvisible()) {
                return;
            }
            boolean gone = ColonyWithering.withering(barge);
            SkeletonModel<CoreBargeEntity> model =
                (SkeletonModel<CoreBargeEntity>) (Object) this.getParentModel();
            humanoid(model, gone ? BARGE_DEAD : BARGE, pose, buffers.getBuffer(
                RenderType.entityCutoutNoCull(gone ? GREY : TEXTURE)), barge, light,
                LivingEntityRenderer.getOverlayCoords(barge, 0.0F));
            // The glowing run of the sac, on the body bone, at full light.
            if (!gone && model.body.visible) {
                // This runs only while not withering, so the living set's sac is the one redrawn.
                // The visibility check here stands in for bone()'s.
                pose.pushPose();
                model.body.translateAndRotate(pose);
                PlantMesh.emit(pose.last(), buffers.getBuffer(GLOW_TYPE), BARGE.body(),
                    0, BARGE.body().glowEnd(), 0xF00000, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }
}
