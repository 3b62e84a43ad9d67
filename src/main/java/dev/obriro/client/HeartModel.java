/*
 * Builds the heart and sapling meshes once, as four static shapes (living and withered of each
 * kind), and draws one of them each frame with a heartbeat swell and a root lash. build assembles
 * each shape from PlantMesh builders: a core holding the trunk leaders or the woven cage, a seed,
 * a crown, and one separate part per root. prepareMobModel picks the shape and reads the entity's
 * beat and lash. setupAnim turns those into a seed scale, a root index and a lift angle, and
 * renderToBuffer reads them, so the three must run in that order each frame. Mesh coordinates are
 * in sixteenths of a block, with negative y pointing up the trunk.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.HeartLike;

import net.minecraft.client.model.EntityModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** The heart/sapling mesh. Sub-cores with a grown tree also draw the voxel tree in {@link SubCoreTree}. */
public final class HeartModel<T extends LivingEntity & HeartLike> extends EntityModel<T> {

    /**
     * Atlas size in pixels, given to every builder here. Each Mat below tiles it as u, v, width,
     * height: the tall bark and root strips fill the top 64 rows, and the small parts share the
     * 16-pixel row at v = 64.
     */
    static final int ATLAS_W = 128;
    static final int ATLAS_H = 80;

    private static final PlantMesh.Mat BARK = new PlantMesh.Mat(0, 0, 32, 64, false);
    private static final PlantMesh.Mat SAP_BARK = new PlantMesh.Mat(32, 0, 32, 64, false);
    private static final PlantMesh.Mat YOUNG_BARK = new PlantMesh.Mat(64, 0, 16, 64, false);
    private static final PlantMesh.Mat YOUNG = new PlantMesh.Mat(80, 0, 16, 64, false);
    private static final PlantMesh.Mat ROOT = new PlantMesh.Mat(96, 0, 16, 64, false);
    private static final PlantMesh.Mat BLOSSOM = new PlantMesh.Mat(0, 64, 16, 16, true);
    private static final PlantMesh.Mat BLOSSOM2 = new PlantMesh.Mat(16, 64, 16, 16, true);
    private static final PlantMesh.Mat MOSS = new PlantMesh.Mat(32, 64, 16, 16, false);
    private static final PlantMesh.Mat SEED = new PlantMesh.Mat(48, 64, 16, 16, true);
    private static final PlantMesh.Mat CAVITY = new PlantMesh.Mat(64, 64, 16, 16, false);
    private static final PlantMesh.Mat LEAF = new PlantMesh.Mat(80, 64, 8, 12, true);
    private static final PlantMesh.Mat LEAF_R = new PlantMesh.Mat(88, 64, 8, 10, true);
    private static final PlantMesh.Mat BUD = new PlantMesh.Mat(96, 64, 8, 8, true);
    private static final PlantMesh.Mat TUFT = new PlantMesh.Mat(104, 64, 8, 6, true);

    /**
     * Six low bits set; passed as the last argument of every box call in this class.
     */
    private static final int ALL = 63;
    /**
     * Ground level, in mesh units, that full-tree roots run down to; it is positive, so it lies
     * below the core's origin.
     */
    private static final double HEART_GROUND = 8.888889124364034;
    /**
     * Strand count of the sapling's cage.
     */
    static final int CAGE_ROOTS = 8;
    static final double CAGE_SEED = 0.45;

    /**
     * One prebuilt mesh set. seedCentre is the pivot for the seed's swell, and rootBase[i] and
     * rootAngle[i] are the pivot and heading used to lash roots[i].
     */
    record Shape(PlantMesh.Part core, PlantMesh.Part crown, PlantMesh.Part seed, double[] seedCentre,
                 PlantMesh.Part[] roots, double[][] rootBase, double[] rootAngle,
                 double coreRadius, double coreHeight) {
    }

    /**
     * Built once at class load. The living and dead variants of each kind share build's seed s0,
     * so a withered shape keeps the living one's root angles and lengths and its branch lengths
     * before their shrinking.
     */
    static final Shape HEART      = build(false, false);
    static final Shape HEART_DEAD = build(false, true);
    static final Shape SAPLING      = build(true, false);
    static final Shape SAPLING_DEAD = build(true, true);

    private static final float AMP = 0.08f;
    /**
     * Scratch rotation shared by all instances; rotationY overwrites it on each use, so nothing
     * carries over from one lashed root to the next.
     */
    private static final Quaternionf TURN = new Quaternionf();

    private final boolean sapling;

    /**
     * One of the four static shapes, re-chosen in prepareMobModel; renderToBuffer also reads its
     * roots and pivots.
     */
    private Shape shape;
    // when set, only the core and seed are drawn; crown and roots are skipped
    private boolean coreOnly;
    // extra vertical scale applied to the seed only
    private float seedStretch = 1f;
    /**
     * Heartbeat time in ticks, divided by 40 before it goes to GrowthModel.heartbeat.
     */
    private float beat;
    /**
     * Lash progress, or -1 when no lash is running or the entity is withering; setupAnim only
     * picks a root when it is at least 0.
     */
    private float lash = -1.0f;
    /**
     * Lash direction in degrees, taken relative to the entity's own yaw.
     */
    private float lashYaw;

    /**
     * Index into shape.roots() of the root to lift, or -1 for none; renderToBuffer compares every
     * index against it, so -1 leaves all roots at rest.
     */
    private int lashRoot = -1;
    private float seedSwell = 1.0f;
    /**
     * Lift angle in radians for the lashed root. It is only refreshed while a lash runs, and is
     * not read otherwise because lashRoot is then -1.
     */
    private float lashLift;

    public HeartModel(boolean sapling) {
        this.sapling = sapling;
        this.shape = sapling ? SAPLING : HEART;
    }

    void coreOnly(boolean only) { this.coreOnly = only; }

    /**
     * Sets the extra vertical scale of the seed.
     */
    void seedStretch(float stretch) { this.seedStretch = stretch; }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // The shape is picked again every frame, so an entity that starts withering switches
        // meshes without rebuilding anything.
        boolean dead = ColonyWithering.withering(entity);
        this.shape = sapling ? (dead ? SAPLING_DEAD : SAPLING) : (dead ? HEART_DEAD : HEART);
        this.beat = entity.beatTicks(partialTick);
        this.lash = dead ? -1.0f : entity.lashProgress(partialTick);
        this.lashYaw = entity.lashYaw() - entity.getYRot();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Withered shapes never beat, so s is 0 and the seed stays at scale 1. Otherwise seedSwell
        // = 1 + 0.08·s, e.g. 1.08 when the heartbeat value is 1.
        float s = (shape == HEART_DEAD || shape == SAPLING_DEAD) ? 0.0f
                : GrowthModel.heartbeat(beat / 40.0f);

        // The heartbeat swells the seed; a lash lifts the root nearest the lash direction
        // about its base.
        this.seedSwell = 1.0f + AMP * s;

        // Reset first, so a frame without a lash draws every root unlifted.
        this.lashRoot = -1;
        if (lash >= 0.0f) {
            float target = lashYaw * Mth.DEG_TO_RAD;
            float best = Float.MAX_VALUE;

            for (int i = 0; i < shape.rootAngle().length; i++) {
                // The gap is the negated root angle minus the target, converted to degrees and
                // wrapped into [-180, 180). E.g. a target of 0 and a root at 0.3 rad give -17.2°,
                // a gap of 17.2. The strict < keeps the lower index on a tie.
                float d = Mth.wrapDegrees(
                        (float) (-shape.rootAngle()[i] - target) * Mth.RAD_TO_DEG);
                if (Math.abs(d) < best) {
                    best = Math.abs(d);
                    lashRoot = i;
                }
            }

            // the lash's lift curve: rise over the first 30%, settle back over the last 70%
            float out = lash < 0.3f ? lash / 0.3f : 1.0f - (lash - 0.3f) / 0.7f;
            // Smoothstep eases both ends. E.g. lash 0.15 gives out 0.5, which stays 0.5 after
            // smoothing; lash 0.3 gives the peak of 1; lash 1.0 gives 0.
            out = out * out * (3.0f - 2.0f * out);

            // Used directly as radians in rotateX, so the peak lift is 1 rad, about 57°.
            this.lashLift = 1.0f * out;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        Shape s = shape;

        pose.pushPose();
        // Every part shares this offset; the matching pop is the last call.
        pose.translate(0.0f, 1.501f, 0.0f);

        PlantMesh.emit(pose.last(), buffer, s.core(), color, light, overlay);

        // scale the seed about its own centre
        double[] c = s.seedCentre();

        // A nested push keeps the swell on the seed alone. The pivot is converted from mesh units
        // to blocks by dividing by 16. seedStretch multiplies only y, e.g. a swell of 1.08 with a
        // stretch of 0.5 gives a y scale of 0.54.
        pose.pushPose();
        pose.translate((float) c[0] / 16.0f, (float) c[1] / 16.0f, (float) c[2] / 16.0f);
        pose.scale(seedSwell, seedSwell * seedStretch, seedSwell);
        pose.translate((float) -c[0] / 16.0f, (float) -c[1] / 16.0f, (float) -c[2] / 16.0f);

        PlantMesh.emit(pose.last(), buffer, s.seed(), color, light, overlay);

        pose.popPose();

        // Set by HeartRenderer while it draws the core on top of a grown tree.
        if (!coreOnly) {
            PlantMesh.emit(pose.last(), buffer, s.crown(), color, light, overlay);

            // Roots at rest are emitted directly; only the root at lashRoot gets its own push,
            // pivot and rotation.
            for (int i = 0; i < s.roots().length; i++) {
                if (i != lashRoot) {
                    PlantMesh.emit(pose.last(), buffer, s.roots()[i], color, light, overlay);
                    continue;
                }

                double[] b = s.rootBase()[i];
                float a = (float) s.rootAngle()[i];
                
                pose.pushPose();
                // The root's base, converted from mesh units to blocks, becomes the rotation
                // pivot.
                pose.translate((float) b[0] / 16.0f, (float) b[1] / 16.0f, (float) b[2] / 16.0f);
                
                // turn into the root's heading, lift it about its base, and turn back
                pose.mulPose(TURN.rotationY(-a).rotateX(-lashLift).rotateY(a));
                pose.translate((float) -b[0] / 16.0f, (float) -b[1] / 16.0f, (float) -b[2] / 16.0f);

                PlantMesh.emit(pose.last(), buffer, s.roots()[i], color, light, overlay);
                pose.popPose();
            }
        }

        pose.popPose();
    }

    /**
     * Builds one shape from hand-tuned sizes: a heart is 30 units tall with four leaders, and a
     * sapling is 22 units tall with the cage as its trunk. The core holds the trunk, plus the
     * cavity for a heart. The seed, each root and the crown get their own builders so they can be
     * transformed separately. Each part's random seed is s0 plus a distinct offset, and tops
     * collects the trunk tops that crown branches start from.
     */
    private static Shape build(boolean sapling, boolean dead) {
        int s0 = 1700 + (sapling ? 50 : 0);
        double ht = sapling ? 22.0 : 30.0;
        // For the sapling this only sizes tops, which cage fills with the ends of its first three
        // strands.
        int nst = sapling ? 3 : 4;
        double rr = sapling ? 3.4 : 6.8;
        double sr = sapling ? 1.7 : 3.6;
        PlantMesh.Mat bark = sapling ? YOUNG_BARK : BARK;

        PlantMesh.Builder core = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
        double[][] tops = new double[nst][];
        double coreRadius = 0.0;

        if (sapling) {
            // the sapling's trunk is the woven cage instead of leaders
            coreRadius = cage(core, bark, dead, s0, ht, tops);
        }

        // Runs zero times for the sapling. Leaders are spaced at half-step offsets: with four, th
        // is 45°, 135°, 225° and 315°, so leaders 0 and 3 have cos > 0 and count as front.
        for (int k = 0; k < (sapling ? 0 : nst); k++) {
            double th = (k + 0.5) * 2.0 * Math.PI / nst;
            // leaders on the front half bulge outward
            boolean front = Math.cos(th) > 0.0;
            int n = 9;
            double[][] pts = new double[n + 1][];
            double[] radii = new double[n + 1];

            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                double ang = th + 0.18 * t * (k % 2 == 1 ? 1 : -1);
                // The leader is widest at the base and eases in: for the heart, r is 6.8·1.35 =
                // 9.18 at t = 0 and 6.8 at the top. Front leaders add up to 4.2 more, peaking at t
                // = 0.45.
                double r = rr * (1.0 + 0.35 * Math.pow(1.0 - t, 3.0));

                if (front) {
                    r += (sapling ? 1.9 : 4.2) * Math.sin(Math.PI * Math.min(1.0, Math.max(0.0, (t - 0.05) / 0.8)));
                }

                double x = r * Math.sin(ang);
                double y = -ht * t;
                double z = -r * Math.cos(ang);

                if (dead && sapling) {
                    // withered: the trunk droops to the side
                    pts[i] = PlantMesh.v(x + (y / ht) * (y / ht) * 6.0, y * (1.0 - 0.15 * (-y / ht)), z);
                } else {
                    pts[i] = PlantMesh.v(x, y, z);
                }

                // Thickness tapers from 1.25·sr to 0.85·sr. coreRadius keeps the largest
                // horizontal reach plus thickness over all points.
                radii[i] = sr * (1.25 - 0.4 * i / n);
                coreRadius = Math.max(coreRadius, Math.hypot(pts[i][0], pts[i][2]) + radii[i]);
            }

            // Living front leaders use sap bark; the top point is kept for the crown.
            core.chain(front && !dead ? SAP_BARK : bark, pts, radii, s0 + k, 0.2, 0.6, false);
            tops[k] = pts[n];
        }

        // Heart only: a 10.2 × 18 × 10.2 box centred 4.5 units up the trunk.
        if (!sapling) {
            // the cavity inside the trunk
            core.box(CAVITY, CAVITY, CAVITY, rr * 1.5, ht * 0.6, rr * 1.5,
                    PlantMesh.Xf.at(0, -ht * 0.15, 0), s0 + 9, false, ALL);
        }

        // the seed: three overlapping boxes around its centre
        double sh = sapling ? 0.62 : 1.15;
        // The sapling's seed sits on the axis 0.45 of the way up. The heart's sits 0.42 of the way
        // up and 5.3 units toward -z, the side of the bulging front leaders.
        double[] seedC = sapling ? PlantMesh.v(0, -ht * 0.45, 0) : PlantMesh.v(0, -ht * 0.42, -rr * .78);

        PlantMesh.Builder seed = new PlantMesh.Builder(ATLAS_W, ATLAS_H);

        // Each box is scaled by sh; e.g. the heart's tall box becomes about 3.9 × 11.0 × 3.5.
        for (double[] size : new double[][]{{5, 8, 4}, {6, 6, 5}, {3.4, 9.6, 3}}) {
            seed.box(SEED, SEED, SEED, size[0] * sh, size[1] * sh, size[2] * sh,
                    PlantMesh.Xf.at(seedC[0], seedC[1], seedC[2]), s0 + 10, true, ALL);
        }

        // the root fan, each root a separate part so it can be lashed on its own
        int nroots = sapling ? 5 : 8;
        PlantMesh.Part[] roots = new PlantMesh.Part[nroots];
        double[][] rootBase = new double[nroots][];
        double[] rootAngle = new double[nroots];

        for (int k = 0; k < nroots; k++) {
            // Headings are evenly spaced, plus a 0.3 rad offset and a jitter of 0.4·h01. Length is
            // the base of 12 or 24 times (0.75 + 0.4·h01).
            double ang = k * 2 * Math.PI / nroots + 0.3 + PlantMesh.h01(s0, 20, k) * 0.4;
            double len = (sapling ? 12.0 : 24.0) * (0.75 + 0.4 * PlantMesh.h01(s0, 21, k));
            double dx = Math.sin(ang);
            double dz = -Math.cos(ang);
            double rb = sapling ? 1.4 : 3.0;
            double[][] pts;
            double[] radii;

            // Sapling roots stay shallow, running from below the base up to y 0.5; heart roots
            // bend down to HEART_GROUND over five points.
            if (sapling) {
                pts = new double[][]{
                        PlantMesh.v(dx * rr * 0.8, -rb * 1.2, dz * rr * 0.8),
                        PlantMesh.v(dx * (rr + len * 0.25), -rb * 0.6, dz * (rr + len * 0.25)),
                        PlantMesh.v(dx * (rr + len * 0.6), 0.0, dz * (rr + len * 0.6)),
                        PlantMesh.v(dx * (rr + len), 0.5, dz * (rr + len))
                };
                radii = new double[]{rb, rb * 0.8, rb * 0.45, 0.35};
            } else {
                // the full tree's roots descend to the ground level below the core
                double g = HEART_GROUND;
                pts = new double[][]{
                        PlantMesh.v(dx * rr * 0.8, -rb * 1.2, dz * rr * 0.8),
                        PlantMesh.v(dx * (rr + len * 0.25), -rb * 0.8, dz * (rr + len * 0.25)),
                        PlantMesh.v(dx * (rr + len * 0.5), g * 0.5, dz * (rr + len * 0.5)),
                        PlantMesh.v(dx * (rr + len * 0.75), g - rb * 0.25, dz * (rr + len * 0.75)),
                        PlantMesh.v(dx * (rr + len), g + 0.5, dz * (rr + len))
                };
                radii = new double[]{rb, rb * 0.8, rb * 0.6, rb * 0.42, 0.35};
            }

            PlantMesh.Builder root = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
            root.chain(ROOT, pts, radii, s0 + 22 + k);

            // Living roots 0, 3 and 6 (heart) or 0 and 3 (sapling) get a tuft by their
            // second-to-last point, turned to the root's heading.
            if (!dead && k % 3 == 0) {
                double[] q = pts[pts.length - 2];
                root.plane(TUFT, 3.0, 1.6, new PlantMesh.Xf(
                        PlantMesh.rotZYX(0, ang, 0).r, PlantMesh.add(q, PlantMesh.v(0, -rb * 0.4, 0))));
            }

            roots[k] = root.build();
            // The first point is the lash pivot in renderToBuffer, and ang is the heading the lift
            // turns around.
            rootBase[k] = pts[0];
            rootAngle[k] = ang;
        }

        // the crown: branches grow from the trunk tops, bowing outward
        PlantMesh.Builder crown = new PlantMesh.Builder(ATLAS_W, ATLAS_H);
        // Branch k starts from tops[k % tops.length]. The heart's three branches use three of its
        // four leader tops; the sapling's fourth branch reuses strand 0.
        int nbr = sapling ? 4 : 3;
        double[][] tips = new double[nbr][];

        for (int k = 0; k < nbr; k++) {
            double ang = k * 2 * Math.PI / nbr + 0.7;
            double dx = Math.sin(ang);
            double dz = -Math.cos(ang);
            double len = (sapling ? 9.0 : 12.0) * (0.8 + 0.4 * PlantMesh.h01(s0, 30, k));

            // Withered branches shrink to 80% (sapling) or 45% (heart).
            if (dead) {
                len *= sapling ? 0.8 : 0.45;
            }

            double[] b0 = tops[k % tops.length];
            double[] b1 = PlantMesh.add(b0, PlantMesh.v(dx * len * 0.35, -len * 0.6, dz * len * 0.35));
            double[] b2 = PlantMesh.add(b0, PlantMesh.v(dx * len * 0.7, -len, dz * len * 0.7));

            // Shifts the middle and tip 2 and 4 units along +x and gives the tip a positive y,
            // below its start.
            if (dead && sapling) {
                // withered branch twisting outward, curled at the tip
                b1 = PlantMesh.add(b0, PlantMesh.v(dx * len * 0.4 + 2.0, -len * 0.3, dz * len * 0.4));
                b2 = PlantMesh.add(b0, PlantMesh.v(dx * len * 0.7 + 4.0, len * 0.1, dz * len * 0.7));
            }

            double rb = sapling ? 1.0 : 1.8;
            crown.chain(sapling ? YOUNG : BARK, new double[][]{b0, b1, b2},
                    new double[]{rb * 1.2, rb * 0.8, rb * 0.5}, s0 + 31 + k);

            // Seven leaves when living, two on a withered sapling, none on a withered heart; even
            // q uses LEAF_R and odd q uses LEAF.
            int leaves = dead ? (sapling ? 2 : 0) : 7;

            for (int q = 0; q < leaves; q++) {
                double t = 0.4 + 0.6 * PlantMesh.h01(s0, 32, k, q);
                double[] base = PlantMesh.add(b1, PlantMesh.mul(PlantMesh.sub(b2, b1), t));
                double yaw = PlantMesh.h01(s0, 33, k, q) * 6.28;
                double petalLow = dead ? 2.2 : 0.9;
                double petalHigh = dead ? 2.8 : 1.5;

                crown.petal(q % 2 == 1 ? LEAF : LEAF_R, sapling ? 3.4 : 5.0, sapling ? 2.6 : 3.2,
                        sapling ? 3.2 : 3.8, petalLow, petalHigh, yaw, base,
                        PlantMesh.h01(s0, 34, k, q) - 0.5);
            }

            tips[k] = b2;

            // on the living full tree the first two tips carry blossoms instead of buds
            boolean clump = !dead && !sapling && k < 2;
            if (!dead && !clump) {
                crown.box(BUD, BUD, BUD, 1.6, 2.2, 1.6, new PlantMesh.Xf(
                        PlantMesh.rotZYX(0, ang, 0).r, b2), 0, false, ALL);
            }
        }

        // blossoms on the first two tips and moss on each trunk top
        if (!dead && !sapling) {
            crown.box(BLOSSOM, BLOSSOM, BLOSSOM, 7, 5.5, 7, xfAt(
                    PlantMesh.add(tips[0], PlantMesh.v(0, 2, 0))), 0, false, ALL);
            crown.box(BLOSSOM2, BLOSSOM2, BLOSSOM2, 6, 4.5, 6, xfAt(
                    PlantMesh.add(tips[1], PlantMesh.v(0, 1.5, 0))), 0, false, ALL);

            // One moss pad on each of the heart's four leader tops, 1.6·3.6 = 5.76 units across.
            for (double[] t : tops) {
                crown.box(MOSS, MOSS, MOSS, sr * 1.6, 0.8, sr * 1.6, xfAt(t), 0, false, ALL);
            }
        }

        // Placed at y = -ht - 7 = -29, seven units past the cage's nominal top.
        if (!dead && sapling) {
            // the sapling's single blossom above the cage top
            crown.box(BLOSSOM2, BLOSSOM2, BLOSSOM2, 4, 3.2, 4, PlantMesh.Xf.at(0.5, -ht - 7.0, 0),
                    0, false, ALL);
        }

        // coreRadius and ht are divided by 16 into blocks here; every other coordinate stays in
        // mesh units.
        return new Shape(core.build(), crown.build(), seed.build(), seedC, roots, rootBase, rootAngle,
                coreRadius / 16.0, ht / 16.0);
    }

    // The sapling's trunk: a cage of twisting strands that swell out and taper toward the top.
    // Fills tops with the strand ends and returns the cage's widest radius.
    private static double cage(PlantMesh.Builder core, PlantMesh.Mat bark, boolean dead,
                                       int s0, double ht, double[][] tops) {
        double radius = 0.0;
        // Each strand has n + 1 = 13 points.
        int n = 12;

        // strands alternate their twist direction, with a small random offset in start angle
        for (int k = 0; k < CAGE_ROOTS; k++) {
            // Even strands twist one way and odd strands the other, by 2.6 rad over the height;
            // start angles are 45° apart plus a jitter of (h01 - 0.5)·0.35.
            int turn = k % 2 == 0 ? 1 : -1;
            double a0 = k * 2 * Math.PI / CAGE_ROOTS + (PlantMesh.h01(s0, 40, k) - 0.5) * 0.35;
            double[][] pts = new double[n + 1][];
            double[] radii = new double[n + 1];

            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                double ang = a0 + turn * t * 2.6;

                // flared foot, a bulge along the middle, and a small weave
                double foot = 2.2 * Math.pow(Math.max(0.0, 1.0 - t / 0.22), 2.0);
                double bulb = 1.6 * Math.sin(Math.PI * Math.min(1.0, Math.max(0.0, (t - 0.12) / 0.8)));
                // The k·π phase puts neighbouring strands' weave in opposite phase.
                double weave = 0.3 * Math.sin(t * Math.PI * 5.0 + k * Math.PI);

                // smooth narrowing over the top quarter
                double u = Math.min(1.0, Math.max(0.0, (t - 0.75) / 0.25));
                double taper = 1.0 - 0.45 * u * u * (3.0 - 2.0 * u);
                // At the base r = 2.3 + 2.2 = 4.5, because the weave is 0 there. At the top, foot,
                // bulb and weave are near 0 and taper is 0.55, so r ≈ 1.27.
                double r = (2.3 + foot + bulb + weave) * taper;

                double x = r * Math.sin(ang);
                // the first point sinks slightly below the base
                double y = -ht * t + (i == 0 ? 0.8 : 0.0);
                double z = -r * Math.cos(ang);

                // Withered strands lean toward +x by 6·(y/ht)² and sag: the top lands 6 units over
                // and 15% lower, e.g. at y -18.7 instead of -22 for the sapling.
                pts[i] = dead ? PlantMesh.v(x + (y / ht) * (y / ht) * 6.0, y * (1.0 - 0.15 * (-y / ht)), z)
                              : PlantMesh.v(x, y, z);

                // strands thin toward the top
                radii[i] = 0.85 - 0.35 * t;

                // the flared foot does not count towards the radius
                if (t >= 0.2) {
                    // With 12 segments, the first point counted is i = 3 (t = 0.25).
                    radius = Math.max(radius, r + radii[i]);
                }
            }

            // Living strands 0, 3 and 6 use sap bark, the other even strands use root bark, and
            // odd strands use the passed bark.
            core.chain(k % 3 == 0 && !dead ? SAP_BARK : k % 2 == 0 ? ROOT : bark,
                    pts, radii, s0 + k, 0.2, 0.6, false);

            // Only the first tops.length strand ends become crown bases.
            if (k < tops.length) {
                tops[k] = pts[n];
            }
        }

        return radius;
    }

    private static PlantMesh.Xf xfAt(double[] p) {
        return PlantMesh.Xf.at(p[0], p[1], p[2]);
    }

}
