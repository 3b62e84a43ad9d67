package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.colony.ColonyWithering;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the SubCore as a tree: roots, a flared trunk with buttresses around the pod, a leaning
 * bole, forking limbs and leaf clumps, all shaped deterministically from the entity's UUID.
 *
 * <p>A withering sub uses the grey bark and leaf textures and loses the pulsing leaf glow.
 */
final class SubCoreTree {

    // the pod's place and span on the trunk (of the model height)
    static final float POD_AT = 0.33f, POD_SPAN = 0.25f;
    static final float TOP = 0.86f;             // where the crown's limbs spring from

    // roots, limbs, forks and twigs as fractions of the height or parent length
    static final float ROOTS = 0.30f, LIMB = 0.30f, FORK = 0.62f, TWIG = 0.60f;

    // the leader above the crown, and the trunk radius relative to the height (capped)
    static final float LEADER = 0.12f, TRUNK = 0.26f, MAX_TRUNK = 1.8f;

    // the core inside the pod, and the pod's cage
    static final float INNER = 0.80f, CAGE = 0.60f;
    // bole widths at its base and tip (of the trunk)
    static final float UPPER = 0.88f, TIP = 0.52f;
    static final float[] BUTTRESS_R = { 0.47f, 0.47f, 0.55f, 0.60f, 0.55f, 0.42f, 0.33f };
    static final float[] BUTTRESS_T = { 0.20f, 0.20f, 0.18f, 0.17f, 0.17f, 0.17f, 0.15f };

    static final float BUTTRESS_TWIST = 0.4f;
    static final float CAGE_TALLER = 1.3f, CAGE_DROP = 0.10f;

    // the canopy
    static final float LEAVES = 0.085f, MIN_LEAVES = 0.45f;

    static final int ROOT_COUNT = 7, LIMBS = 8, FILL = 6, BUTTRESSES = 5, MASS = 3;

    // sides of each frustum section
    static final int TRUNK_SIDES = 10;

    // width of the trunk's foot flare, relative to the trunk
    static final float FOOT = 1.45f;
    static final ResourceLocation BARK =
            ResourceLocation.fromNamespaceAndPath(
                    "core_colony", "textures/entity/subcore_tree_bark.png");
    static final ResourceLocation BARK_GREY =
            ResourceLocation.fromNamespaceAndPath(
                    "core_colony", "textures/entity/subcore_tree_bark_grey.png");
    static final ResourceLocation LEAF =
            ResourceLocation.fromNamespaceAndPath(
                    "core_colony", "textures/entity/subcore_tree_leaves.png");
    static final ResourceLocation LEAF_GREY =
            ResourceLocation.fromNamespaceAndPath(
                    "core_colony", "textures/entity/subcore_tree_leaves_grey.png");
    static final ResourceLocation LEAF_GLOW =
            ResourceLocation.fromNamespaceAndPath(
                    "core_colony", "textures/entity/subcore_tree_leaves_glow.png");

    /**
     * Must stay declared after LEAF_GLOW. Static fields initialize in order, so moving it up would
     * build the render type from null.
     */
    private static final RenderType GLOW_TYPE = RenderType.eyes(LEAF_GLOW);

    private SubCoreTree() {}

    /** The drawn trunk's radius at a growth scale. */

    static float trunk(float scale) { return Math.min(MAX_TRUNK, scale * TRUNK); }

    /** The pod's bottom and height -- both scale with growth. */

    static float podBottom(float scale) { return scale * POD_AT; }

    static float podHeight(float scale) { return scale * POD_SPAN; }

    /**
     * The cage starts 10% of the pod height below the pod.
     */
    static float cageBottom(float scale) { return podBottom(scale) - podHeight(scale) * CAGE_DROP; }

    /**
     * Scale that fits the sapling heart model's core inside the trunk around the pod. It is derived
     * from the trunk and pod sizes, so it follows growth.
     */
    static float coreScaleXZ(float scale) {
        // trunk() stops growing once scale passes about 6.92 (1.8 / 0.26). The horizontal core
        // scale flattens from there, while coreScaleY keeps growing.
        return trunk(scale) * INNER * 0.5f / (float) (HeartModel.SAPLING.coreRadius() * 0.7f);
    }

    static float coreScaleY(float scale) {
        return podHeight(scale) * CAGE_TALLER / (float) (HeartModel.SAPLING.coreHeight() * 0.7f);
    }

    static void draw(LivingEntity sub, float scale, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // A whiteness of 0 keeps only the hurt and death tint in the overlay.
        int overlay = LivingEntityRenderer.getOverlayCoords(sub, 0f);
        // A withering sub takes the grey textures and draws no glow.
        boolean grey = ColonyWithering.withering(sub);
        shape(sub, scale,
                pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(grey ? BARK_GREY : BARK)),
                true, -1, overlay, light);
        shape(sub, scale,
                pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(grey ? LEAF_GREY : LEAF)),
                false, -1, overlay, light);
        if (grey) {
            return;
        }
        // A slow glow pulse over an 80-tick period, drawn fullbright over the leaves.
        float pulse = 0.45f + 0.45f * (0.5f + 0.5f * Mth.sin(
                (sub.level().getGameTime() + partialTick) * Mth.TWO_PI / 80f));
        shape(sub, scale, pose,
                buffers.getBuffer(GLOW_TYPE),
                false, InfectedCarcassRenderer.strength(pulse),
                OverlayTexture.NO_OVERLAY, 0xF000F0);
    }

    private static float h(int seed, int param, int use) {
        return InfectedCarcassRenderer.hash01(seed, param, use);
    }

    private static void shape(LivingEntity sub, float scale, PoseStack pose, VertexConsumer out,
                              boolean wood, int glow, int overlay, int light) {
        float trunk = trunk(scale);
        // Every pass recomputes the whole shape from this seed, so bark, leaves and glow get the
        // same hash values and the glow lands exactly on the leaf clumps. The int multiply may
        // wrap, which only changes the seed.
        int seed = sub.getUUID().hashCode() * 31;
        float twist = Mth.TWO_PI * h(seed, 0, 20);

        // The bole leans against the reach-weighted pull of the limbs, so the crown balances over
        // the foot.
        float lx = 0, lz = 0, weight = 0;
        // One limb per sub is stunted; derived from the seed, so it is stable per sub.
        int stubLimb = (int) (h(seed, 9, 20) * LIMBS);
        // This loop repeats the limb angle, pitch and length math of the drawing loop below. Keep
        // both in step, or the bole will lean against limbs that are not drawn.
        for (int i = 0; i < LIMBS; i++) {
            float a = Mth.TWO_PI * (i + 0.6f * (h(seed, i, 21) - 0.5f)) / LIMBS + twist * 0.5f;
            float pitch = 0.22f + 0.40f * h(seed, i, 23);
            float len = scale * LIMB * (0.75f + 0.5f * h(seed, i, 22))
                    * (i == stubLimb ? 0.45f : 1f);
            // Estimates each limb's horizontal reach. The 0.45 and 0.55 shares must match mu
            // below, and the fork term approximates the branches that the stunted limb lacks.
            float r = trunk * 0.2f + Mth.cos(pitch + 0.3f) * len * 0.45f
                    + Mth.cos(Math.max(0.05f, pitch - 0.15f)) * len * 0.55f
                    + (i == stubLimb ? 0f : len * FORK * 0.8f);
            // weight each limb's reach by its length
            lx += Mth.cos(a) * r * len;
            lz += Mth.sin(a) * r * len;
            weight += len;
        }
        // Weight is positive whenever scale is, because every limb length is a positive share of
        // the scale.
        lx = -lx / weight;
        lz = -lz / weight;
        // cap the lean at a small fraction of the height
        {
            // Example: at scale 10 the lean is held to 0.6.
            float cap = scale * 0.06f;
            float len = Mth.sqrt(lx * lx + lz * lz);
            if (len > cap) {
                lx *= cap / len;
                lz *= cap / len;
            }
        }

        float topY = scale * TOP;

        /*
         * Above upFrom the bole walks toward the lean: 0 at upFrom, 0.4 at midY, 1 at the top.
         */
        float podBottom = podBottom(scale), podTop = podBottom + podHeight(scale);
        float upFrom = podTop - podHeight(scale) * 0.08f;
        float midY = upFrom + (topY - upFrom) * 0.55f;

        if (wood) {
            /*
             * Roots leave the trunk's foot at spread angles, dip to the floor, then fork into a
             * second, narrower segment along the ground.
             */
            float rootTop = scale * 0.07f;
            for (int i = 0; i < ROOT_COUNT; i++) {
                float len = scale * ROOTS * (0.8f + 0.3f * h(seed, i, 11));
                float a = Mth.TWO_PI * (i + 0.35f * (h(seed, i, 10) - 0.5f)) / ROOT_COUNT;
                float cosA = Mth.cos(a);
                float sinA = Mth.sin(a);
                float fromR = trunk * 0.22f;
                float botR = trunk * 0.40f + len * 0.45f;
                float fx = cosA * fromR, fz = sinA * fromR;
                float fy = scale * (0.12f + 0.04f * h(seed, i, 17));

                // the first segment runs from the foot down to just above the floor
                float bx = cosA * botR, bz = sinA * botR, by = trunk * 0.06f;
                log(pose, out, fx, fy, fz, bx, by, bz, trunk * 0.32f,
                        h(seed, i, 13), h(seed, i, 14),
                        glow, overlay, light);

                // the second, narrower segment turns slightly and runs along the soil
                float a2 = a + (h(seed, i, 12) - 0.5f) * 0.6f;
                float fork = len * 0.55f;
                log(pose, out, bx, by, bz, bx + Mth.cos(a2) * fork, trunk * 0.03f,
                        bz + Mth.sin(a2) * fork,
                        trunk * 0.20f, h(seed, i, 15), h(seed, i, 16), glow, overlay, light);
            }
            // a low flare at the foot so the trunk does not end in a hard ring
            float flareY = rootTop * 1.6f;

            /*
             * The foot flares wide at the floor and tapers in before it reaches the pod.
             */
            frustum(pose, out, 0, 0, 0,
                    trunk * FOOT * 0.5f, 0, flareY, 0,
                    trunk * 0.53f,
                    0.3f, 0.60f, glow, overlay, light);
            // Stops 8% into the pod, and the bole starts 8% below its top. The middle of the pod
            // span is left to the buttresses.
            frustum(pose, out, 0, flareY, 0,
                    trunk * 0.53f, 0, podBottom + podHeight(scale) * 0.08f, 0,
                    trunk * 0.48f,
                    0.10f, 0.20f, glow, overlay, light);

            // Buttresses: ribs climbing the trunk from the flare past the pod, each following one
            // root's angle, twisting slightly as they rise and leaning with the bole above upFrom.
            float podH = podHeight(scale);
            for (int b = 0; b < BUTTRESSES; b++) {
                // Spreads the buttresses over the roots. With 5 of 7, b = 0..4 picks roots 0, 1,
                // 3, 4 and 6.
                int i = Math.round(b * ROOT_COUNT / (float) BUTTRESSES);
                // Repeats the root angle formula (use 10) so each rib sits on its root. Change
                // both together.
                float a = Mth.TWO_PI * (i + 0.35f * (h(seed, i, 10) - 0.5f)) / ROOT_COUNT;

                float px = 0, py = 0, pz = 0;
                // The R and T tables are indexed by joint and must match the switch heights: seven
                // entries, with the default covering joint 6.
                for (int k = 0; k < BUTTRESS_R.length; k++) {
                    float y = switch (k) {
                        case 0 -> scale * 0.12f;              // in the foot flare
                        case 1 -> podBottom - podH * 0.15f;   // just under the pod
                        case 2 -> podBottom + podH * 0.22f;
                        case 3 -> podBottom + podH * 0.50f;
                        case 4 -> podBottom + podH * 0.78f;
                        case 5 -> podTop + podH * 0.12f;
                        default -> podTop + (topY - podTop) * 0.4f;
                    };

                    // The twist grows from 0 at the foot to BUTTRESS_TWIST radians at the top
                    // joint.
                    float bb = a + (BUTTRESS_TWIST * k / (BUTTRESS_R.length - 1));

                    float gap = trunk * BUTTRESS_R[k];
                    // This must follow the same piecewise lean as the bole frustums (0.4 of the
                    // lean at midY, all of it at topY), or the ribs drift off the bole. For
                    // example, at scale 1: upFrom = 0.56, midY = 0.725, and the top joint at 0.692
                    // gets a lean of 0.32.
                    float lean = y <= upFrom ? 0f
                            : y <= midY ? 0.4f * (y - upFrom) / (midY - upFrom)
                            : 0.4f + 0.6f * (y - midY) / (topY - midY);
                    float x = Mth.cos(bb) * gap + lx * lean;
                    float z = Mth.sin(bb) * gap + lz * lean;
                    // The first joint only sets the start point, so seven joints make six
                    // segments.
                    if (k > 0) {
                        // thickness averaged between the two joints
                        float t = trunk * (BUTTRESS_T[k - 1] + BUTTRESS_T[k]) * 0.5f;
                        // offset each segment's texture so the seams do not line up
                        log(pose, out, px, py, pz, x, y, z, t, h(seed, i, 18) + k * 0.31f, h(seed, i, 19),
                            glow, overlay, light);
                    }

                    px = x;
                    py = y;
                    pz = z;
                }
            }

            /*
             * The bole: two tapering sections from the pod up to the crown, leaning toward the
             * reach bias, then a thin leader poking out above the top.
             */
            float midR = trunk * 1.4f * 0.25f;
            // The bole starts slightly narrower (0.44 of the trunk) than the foot section's top
            // (0.48).
            frustum(pose, out, 0, upFrom, 0, trunk * UPPER * 0.5f, lx * 0.4f, midY, lz * 0.4f, midR,
                    0.5f, 0.1f, glow, overlay, light);
            frustum(pose, out, lx * 0.4f, midY, lz * 0.4f, midR, lx, topY, lz, trunk * TIP * 0.5f,
                    0.7f, 0.4f, glow, overlay, light);
            // The leader starts 0.2 below the top in absolute units and continues the lean outward
            // to 1.3 times it.
            InfectedCarcassRenderer.beam(pose, out, lx, topY - 0.2f, lz, lx * 1.3f, topY + scale * LEADER, lz * 1.3f,
                    trunk * TIP * 0.45f, 0.2f, 0.7f, glow, overlay, light);
        }

        // leaf clump size, never below a fixed minimum
        float minLeaves = Math.max(MIN_LEAVES, scale * LEAVES);

        for (int i = 0; i < LIMBS; i++) {
            boolean stubby = i == stubLimb;
            float a = Mth.TWO_PI * (i + 0.6f * (h(seed, i, 21) - 0.5f)) / LIMBS + twist * 0.5f;
            float pitch = 0.22f + 0.40f * h(seed, i, 23);
            float len = scale * LIMB * (0.75f + 0.5f * h(seed, i, 22))
                    * (stubby ? 0.45f : 1f);

            // The limb springs from its place on the leaning bole, at a hashed height below the top.
            float limbY = TOP * scale - scale * (0.01f + 0.19f * h(seed, i, 33));
            // How far up the leaning bole the limb springs, measured linearly. The 0.1 floor keeps
            // the divisor away from zero at small scales.
            float inward = Mth.clamp((limbY - upFrom) / Math.max(0.1f, topY - upFrom), 0f, 1f);
            float twig = trunk * 0.20f;
            // start on the bole's surface in the limb's direction
            float linx = lx * inward + Mth.cos(a) * twig;
            float linz = lz * inward + Mth.sin(a) * twig;

            // each limb rises steeply first, then flattens out
            float mu = 0.45f, vLift = pitch + 0.3f, hAng = Math.max(0.05f, pitch - 0.15f);
            float mx = linx + Mth.cos(vLift) * Mth.cos(a) * len * mu;
            float my = limbY + Mth.sin(vLift) * len * mu;
            float mz = linz + Mth.cos(vLift) * Mth.sin(a) * len * mu;
            float e = len * (1f - mu);
            float endx = mx + Mth.cos(hAng) * Mth.cos(a) * e;
            float endy = my + Mth.sin(hAng) * e;
            float endz = mz + Mth.cos(hAng) * Mth.sin(a) * e;

            if (wood) {
                // two tapering segments, thickness relative to the trunk
                log(pose, out, linx, limbY, linz, mx, my, mz, trunk * 0.24f, h(seed, i, 25), h(seed, i, 26), glow, overlay, light);
                log(pose, out, mx, my, mz, endx, endy, endz, trunk * 0.19f, h(seed, i, 27), h(seed, i, 28), glow, overlay, light);
            }

            if (stubby) {
                // the stunted limb does not fork; it only carries a small leaf mass at its end
                if (!wood) {
                    // The stunted limb gets two lobes at 0.8 of the clump size.
                    mass(pose, out, endx, endy, endz, minLeaves * 0.8f, 2, seed, 90 + i, glow, overlay, light);
                }
                continue;
            }

            /*
             * The limb forks into 2 or 3 branches at jittered directions, and each branch forks
             * again into two twigs tipped with leaf mass.
             */
            int forks = h(seed, i, 35) < 0.4f ? 2 : 3;
            for (int b = 0; b < forks; b++) {
                // Parameter ranges stay apart: branches use 100 + i*8 + b (b < 3) and twigs use
                // hi*4 + c. Together with 60, 70+ and 90+, every leaf mass hashes on its own
                // parameter.
                int hi = 100 + i * 8 + b;
                // Centred on the limb: offsets of -0.5 and +0.5 for two forks, or -1, 0 and +1 for
                // three, each times 0.55 to 0.9 radians.
                float spread = (b - (forks - 1) * 0.5f) * (0.55f + 0.35f * h(seed, hi, 1));
                float da = a + spread + (h(seed, hi, 2) - 0.5f) * 0.3f;
                float dp = Math.max(0.05f, pitch * 0.7f + (h(seed, hi, 3) - 0.5f) * 0.5f);
                float blen = len * FORK * (0.75f + 0.45f * h(seed, hi, 4));
                float fx = endx + Mth.cos(dp) * Mth.cos(da) * blen;
                float fy = endy + Mth.sin(dp) * blen;
                float fz = endz + Mth.cos(dp) * Mth.sin(da) * blen;
                if (wood) {
                    InfectedCarcassRenderer.beam(pose, out, endx, endy, endz, fx, fy, fz, trunk * 0.13f, h(seed, hi, 5), h(seed, hi, 6), glow, overlay, light);
                } else {
                    mass(pose, out, fx, fy, fz, minLeaves * 0.85f, 2, seed, hi, glow, overlay, light);
                }
                // each branch forks again into two twigs, thinner still, tipped with leaf mass
                for (int c = 0; c < 2; c++) {
                    int hc = hi * 4 + c;
                    float ta = da + (c == 0 ? -1f : 1f) * (0.35f + 0.4f * h(seed, hc, 7));
                    // Twig pitch is floored at 0, so twigs never point below level.
                    float tp = Math.max(0f, dp * 0.6f + (h(seed, hc, 8) - 0.5f) * 0.4f);
                    float tlen = blen * 0.60f * (0.7f + 0.5f * h(seed, hc, 9));
                    float tx = fx + Mth.cos(tp) * Mth.cos(ta) * tlen;
                    float ty = fy + Mth.sin(tp) * tlen;
                    float tz = fz + Mth.cos(tp) * Mth.sin(ta) * tlen;
                    if (wood) {
                        InfectedCarcassRenderer.beam(pose, out, fx, fy, fz, tx, ty, tz, trunk * 0.07f, h(seed, hc, 10), h(seed, hc, 11), glow, overlay, light);
                    } else {
                        mass(pose, out, tx, ty, tz, minLeaves, 3, seed, hc, glow, overlay, light);
                    }
                }
            }
        }

        if (wood) {
            // bark needs only the branching skeleton; no leaf masses are added.
            return;
        }

        // a cap of leaves over the leader, and a ring of fill clumps around the top
        float cyTop = topY + scale * 0.12f;
        // Sits over the leader's tip, which ends at 1.3 times the lean.
        mass(pose, out, lx * 1.3f, cyTop + minLeaves * 0.3f, lz * 1.3f,
                minLeaves * 1.1f, 4, seed, 60, glow, overlay, light);

        for (int i = 0; i < FILL; i++) {
            // The fill ring uses the full twist, not the limbs' half twist, so it is not aligned
            // with the limbs.
            float a = Mth.TWO_PI * (i + 0.5f * h(seed, i, 42)) / FILL + twist;
            float r = scale * 0.3f * (0.2f + 0.45f * h(seed, i, 43));
            mass(pose, out, lx + Mth.cos(a) * r, cyTop - minLeaves * (0.2f + 0.5f * h(seed, i, 44)),
                    lz + Mth.sin(a) * r, minLeaves, 3, seed, 70 + i, glow, overlay, light);
        }
    }

    private static void mass(PoseStack pose, VertexConsumer out, float cx, float cy, float cz, float size, int lobes, int seed, int param, int glow, int overlay, int light) {
        for (int k = 0; k < lobes; k++) {
            int use = 50 + k * 6;
            // Each lobe is 0.7 to 1.25 of size.
            float s = size * (0.7f + 0.55f * h(seed, param, use));
            float jx = (h(seed, param, use + 1) - 0.5f) * size * 1.1f;
            // The 0.35 centre biases lobes upward: jy runs from -0.245 to +0.455 of size.
            float jy = (h(seed, param, use + 2) - 0.35f) * size * 0.7f;
            float jz = (h(seed, param, use + 3) - 0.5f) * size * 1.1f;
            leafClump(pose, out, cx + jx, cy + jy, cz + jz, s, Mth.TWO_PI * h(seed, param, use + 4), h(seed, param, use + 5), glow, overlay, light);
        }
    }

    /**
     * A FRUSTUM: a truncated cone from a ring at {@code (x0,y0,z0)} / radius {@code r0} to one at
     * {@code (x1,y1,z1)} / radius {@code r1}, {@link #TRUNK_SIDES}-sided, skinned with the bark
     * along its length. It is built from its own quads because it is not a box.
     */
    private static void frustum(PoseStack pose, VertexConsumer out, float x0, float y0, float z0, float r0, float x1, float y1, float z1, float r1, float u, float v, int glow, int overlay, int light) {
        PoseStack.Pose last = pose.last();
        // Only rising sections are drawn. len is the height difference, and every caller passes y1
        // above y0.
        float len = y1 - y0;
        // a section with no height has nothing to draw
        if (len <= 1e-4f) {
            return;
        }
        // tile the bark across the mean circumference
        float turn = Mth.TWO_PI * (r0 + r1) * 0.5f / TRUNK_SIDES;
        // the cone's outward slope, so the side normal turns with the taper
        float slope = (r0 - r1) / len;
        for (int i = 0; i < TRUNK_SIDES; i++) {
            float a0 = Mth.TWO_PI * i / TRUNK_SIDES;
            float a1 = Mth.TWO_PI * (i + 1) / TRUNK_SIDES;
            float am = (a0 + a1) * 0.5f;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float nl = Mth.sqrt(1f + slope * slope);
            // One normal per face, taken at the face's middle angle, so the sides shade flat.
            float nx = Mth.cos(am) / nl, ny = slope / nl, nz = Mth.sin(am) / nl;
            float u0 = u + turn * i, u1 = u0 + turn;
            // The bottom ring takes v + len and the top ring v, so the bark runs along the height.
            corner(last, out, x0 + c0 * r0, y0, z0 + s0 * r0, u0, v + len, glow, overlay, light, nx, ny, nz);
            corner(last, out, x0 + c1 * r0, y0, z0 + s1 * r0, u1, v + len, glow, overlay, light, nx, ny, nz);
            corner(last, out, x1 + c1 * r1, y1, z1 + s1 * r1, u1, v, glow, overlay, light, nx, ny, nz);
            corner(last, out, x1 + c0 * r1, y1, z1 + s0 * r1, u0, v, glow, overlay, light, nx, ny, nz);
        }
    }

    private static void corner(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float u, float v, int glow, int overlay, int light, float nx, float ny, float nz) {
        out.addVertex(pose, x, y, z).setColor(glow).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    // One leaf clump: a slightly flattened box, turned about Y.
    private static void leafClump(PoseStack pose, VertexConsumer out, float cx, float cy, float cz, float size, float angle, float u, int glow, int overlay, int light) {
        // The clump is 0.8 as tall as it is wide.
        float s = size * 0.5f;
        pose.pushPose();
        pose.translate(cx, cy, cz);
        pose.mulPose(Axis.YP.rotation(-angle));
        InfectedCarcassRenderer.box(pose.last(), out, -s, -s * 0.8f, -s, s, s * 0.8f, s, u, 0.25f, glow, overlay, light);
        pose.popPose();
    }

    /** A section between two points: a beam plus a box along it, rolled 45 degrees. */
    private static void log(PoseStack pose, VertexConsumer out, float x0, float y0, float z0, float x1, float y1, float z1, float thick, float u, float v, int glow, int overlay, int light) {
        InfectedCarcassRenderer.beam(pose, out, x0, y0, z0, x1, y1, z1, thick, u, v, glow, overlay, light);

        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float horizontal = Mth.sqrt(dx * dx + dz * dz);
        // The beam is already drawn above. Only the box is skipped for degenerate sections.
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.0001f || thick <= 0.0f) {
            return;
        }

        float half = thick * 0.5f;
        pose.pushPose();
        pose.translate(x0, y0, z0);
        // Yaw and then pitch turn the box's +X onto the section direction. The final roll of a
        // quarter pi sets the box diagonal to the beam.
        pose.mulPose(Axis.YP.rotation((float) -Math.atan2(dz, dx)));
        pose.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, horizontal)));
        pose.mulPose(Axis.XP.rotation(0.7853982f));
        // The box reaches 0.6 half-widths behind the start and 0.3 past the end, so neighbouring
        // segments overlap at their joints.
        InfectedCarcassRenderer.box(
                pose.last(),
                out,
                -half * 0.60f,
                -half,
                -half,
                length + half * 0.30f,
                +half,
                +half,
                u + 0.37f,
                v + 0.21f,
                glow,
                overlay,
                light);
        pose.popPose();
    }
}
