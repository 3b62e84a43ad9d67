package dev.obriro.client;

import dev.obriro.entity.CarcassTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Carcass trees as modeled trees: root flares, twisting trunks, a branching leaf crown
 * and a woven chamber bound to the trunk by thorny vines. Three size classes (0, 1, 2).
 * Split into {@code tree} + {@code core} (the chamber).
 */
final class CarcassTreeMesh {

    static final int ATLAS_W = 256, ATLAS_H = 128;
    static final int VARIANTS = 4;

    static final PlantMesh.Mat BARK_TW = mat(0, 0, 64, 64);
    static final PlantMesh.Mat LEAVES_A = mat(64, 0, 64, 64);
    static final PlantMesh.Mat LEAVES_B = mat(128, 0, 64, 64);
    static final PlantMesh.Mat LEAVES_C = mat(192, 0, 64, 64);

    static final PlantMesh.Mat BARK = mat(0, 64, 32, 64);
    static final PlantMesh.Mat WEAVE = mat(32, 64, 32, 64);
    static final PlantMesh.Mat WEAVE_B = mat(64, 64, 32, 64);
    static final PlantMesh.Mat ROOT = mat(96, 64, 16, 64);
    static final PlantMesh.Mat BRANCH = mat(112, 64, 32, 32);
    static final PlantMesh.Mat VINE = mat(144, 64, 16, 32);
    static final PlantMesh.Mat VINE_B = mat(160, 64, 16, 32);
    static final PlantMesh.Mat LIP = mat(176, 64, 16, 32);
    static final PlantMesh.Mat STRAND = mat(192, 64, 8, 32);
    static final PlantMesh.Mat CAVITY = mat(200, 64, 16, 16);
    static final PlantMesh.Mat BONE = mat(216, 64, 8, 16);
    static final PlantMesh.Mat SAP = mat(224, 64, 4, 16);

    static final PlantMesh.Mat THORN_D = mat(128, 96, 4, 4);
    static final PlantMesh.Mat THORN = decal(228, 64, 4, 12);
    static final PlantMesh.Mat LEAF = decal(232, 64, 8, 12);
    static final PlantMesh.Mat LEAF_B = decal(240, 64, 8, 12);
    static final PlantMesh.Mat PUDDLE = decal(112, 96, 8, 8);
    static final PlantMesh.Mat FALL_A = decal(120, 96, 2, 2);
    static final PlantMesh.Mat FALL_B = decal(122, 96, 2, 2);
    static final PlantMesh.Mat FALL_C = decal(124, 96, 2, 2);
    static final PlantMesh.Mat TUFT = decal(136, 96, 8, 6);
    private static final PlantMesh.Mat[] FALLS = {FALL_A, FALL_B, FALL_C};

    private CarcassTreeMesh() {}

    private static PlantMesh.Mat mat(int u, int v, int w, int h) {
        return new PlantMesh.Mat(u, v, w, h, false);
    }

    private static PlantMesh.Mat decal(int u, int v, int w, int h) {
        return new PlantMesh.Mat(u, v, w, h, true);
    }

    private static final int ALL = 63;

    static final double YOUNG_FOOT = 0.14;
    static final double YOUNG_FORK = 0.06;
    static final double YOUNG_WALL = 0.13;
    static final double FLARE = 1.9;
    static final double YOUNG_TRUNK_SMALL = 0.085;
    static final double YOUNG_TRUNK_MEDIUM = 0.075;

    // ---- noise (PlantMesh helpers; used unqualified below) --------------------

    private static double h01(int... s) {
        return PlantMesh.h01(s);
    }

    private static int[] with(int[] s, int... add) {
        int[] out = Arrays.copyOf(s, s.length + add.length);
        System.arraycopy(add, 0, out, s.length, add.length);
        return out;
    }

    // ---- micro vector math ----------------------------------------------------

    private static double[] v(double x, double y, double z) {
        return PlantMesh.v(x, y, z);
    }

    // ---- curve builders --------------------------------------------------------

    /** Catmull-Rom through the control points: each is hit exactly (endpoints
     *  included); {@code sub} samples per segment. */
    static double[][] catmull(double[][] p, int sub) {
        List<double[]> out = new ArrayList<>();
        double[][] c = new double[p.length + 2][];
        c[0] = p[0];
        System.arraycopy(p, 0, c, 1, p.length);
        c[c.length - 1] = p[p.length - 1];
        // The endpoints are duplicated as phantom neighbours so the curve starts and ends on them.
        // The output has (p.length - 1)·sub + 1 points: 8 points with sub 3 give 22. A single
        // point yields just itself, and an empty array throws.
        for (int i = 1; i < c.length - 2; i++)
            for (int k = 0; k < sub; k++) {
                double t = k / (double) sub, t2 = t * t, t3 = t2 * t;
                double[] q = new double[3];
                for (int a = 0; a < 3; a++)
                    q[a] = 0.5 * ((2 * c[i][a]) + (-c[i - 1][a] + c[i + 1][a]) * t
                        + (2 * c[i - 1][a] - 5 * c[i][a] + 4 * c[i + 1][a] - c[i + 2][a]) * t2
                        + (-c[i - 1][a] + 3 * c[i][a] - 3 * c[i + 1][a] + c[i + 2][a]) * t3);
                out.add(q);
            }
        // t never reaches 1 inside the loop, so the last control point is appended here.
        out.add(p[p.length - 1]);
        return out.toArray(new double[0][]);
    }

    /** Yaw-then-pitch unit direction (turn(0, PI/2) points along {@code -y}). */
    private static double[] turn(double yaw, double pitch) {
        // Positive pitch gives negative y, which is up in this mesh space. turn(0, 0) points along
        // +z.
        return PlantMesh.norm(v(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
            Math.cos(yaw) * Math.cos(pitch)));
    }

    /** Orthonormal rotation whose local {@code -z} is the normal {@code n} at point
     *  {@code at}, with local {@code +y} as close to world {@code +y} as possible. */
    private static PlantMesh.Xf basis(double[] n, double[] at) {
        double[] zl = PlantMesh.mul(PlantMesh.norm(n), -1), yl = PlantMesh.sub(v(0, 1, 0), PlantMesh.mul(zl, zl[1]));
        // Near-vertical normals: fall back to world +z.
        yl = PlantMesh.len(yl) > 1e-6 ? PlantMesh.norm(yl) : v(0, 0, 1);
        // yl × zl completes a right-handed frame. Each matrix row holds one world axis, so the
        // columns are the local axes.
        double[] xl = PlantMesh.cross(yl, zl);
        return new PlantMesh.Xf(new double[] {xl[0], yl[0], zl[0], xl[1], yl[1], zl[1], xl[2], yl[2], zl[2]}, at);
    }

    // ---- the chamber cross-section ---------------------------------------------

    private static final class Shape {
        /** x, y, z, half width, half depth per slice — bottom to top. */
        final double[][] sl;

        Shape(double[][] sl) {
            this.sl = sl;
        }

        /** t: 0 = bottom slice … 1 = top slice. */
        double[] at(double t) {
            // Slice values belong to slice centres, so t·length - 0.5 is a fractional slice index,
            // clamped at both ends. Example: with 10 slices, t = 0.5 gives 4.5, an even blend of
            // slices 4 and 5.
            double f = Math.max(0, Math.min(sl.length - 1.0, t * sl.length - 0.5));
            int i = (int) f, j = Math.min(sl.length - 1, i + 1);
            double u = f - i;
            double[] o = new double[5];
            for (int k = 0; k < 5; k++)
                o[k] = sl[i][k] * (1 - u) + sl[j][k] * u;
            return o;
        }

        /** [point, normal] on the chamber surface at height t, angle ang (0 faces
         *  {@code -z}, +pi/2 = +x). out = standoff from the surface along the normal. */
        double[][] surf(double t, double ang, double out) {
            double[] c = at(t);
            double[] p = v(c[0] + (c[3] + out) * Math.sin(ang), c[1], c[2] - (c[4] + out) * Math.cos(ang));
            // This is the gradient of the ellipse with half-axes c[3] and c[4]. The 0.1 floor
            // keeps a vanishing slice from dividing by zero.
            double[] n = PlantMesh.norm(v(Math.sin(ang) / Math.max(c[3], 0.1), 0, -Math.cos(ang) / Math.max(c[4], 0.1)));
            return new double[][] {p, n};
        }
    }

    static boolean frontSplit(double h) { return h > 0.27 && h < 0.57; }
    static boolean sideSplit(double h) { return h > 0.50 && h < 0.74; }
    static boolean topSplit(double h) { return h > 0.84; }

    /** Smooth weight that is 1 over the chamber's height range (y0 up to y0−chH)
     *  and fades to 0 a quarter of that height beyond either end. */
    static double wrap(double y, double y0, double chH) {
        // tt is 0 at the chamber bottom y0 and 1 at its top y1. The weight is 1 only for tt from
        // 0.1 to 0.9 and reaches 0 at -0.25 and 1.25. At tt = 0 it is smoothstep(0.714), about
        // 0.80.
        double tt = (y0 - y) / chH;
        double a = (tt + 0.25) / 0.35, b = (1.25 - tt) / 0.35;
        return smooth(a) * smooth(b);
    }

    private static double smooth(double x) {
        double c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    /** Core centre x, z and radius at height y, interpolated along the core chain. */
    private static double[] coreAt(double[][] core, double[] coreR, double y) {
        for (int i = 0; i < core.length - 1; i++) {
            double ya = core[i][1], yb = core[i + 1][1];
            if (y <= ya && y >= yb || i == core.length - 2) {
                double u = Math.max(0, Math.min(1, (ya - y) / Math.max(1e-6, ya - yb)));
                // Returns x, z and radius, so callers read the core's z from index 1, not index 2.
                return new double[] {core[i][0] + (core[i + 1][0] - core[i][0]) * u,
                    core[i][2] + (core[i + 1][2] - core[i][2]) * u, coreR[i] + (coreR[i + 1] - coreR[i]) * u};
            }
        }
        return new double[] {core[0][0], core[0][2], coreR[0]};
    }

    /** A buttress fin: a thin slab from {@code body} out to {@code stance} (heights
     *  halved), tall enough to reach from the body point's height down past the
     *  ground. {@code taper} is its thickness. */
    private static void fin(PlantMesh.Builder b, PlantMesh.Mat m, double[] body, double[] stance, double taper, int seed) {
        double f = 0.5;
        double[] a = v(body[0], body[1] * f, body[2]), s = v(stance[0], stance[1] * f, stance[2]);
        double[] d = PlantMesh.sub(s, a);
        double len = PlantMesh.len(d), flat = Math.hypot(d[0], d[2]);
        // A vertical or zero-length run would divide span by zero, so no fin is built for it.
        if (len < 1e-6 || flat < 1e-6) return;
        double[] u = PlantMesh.norm(d), cy = PlantMesh.mul(u, -1);
        double[] cx = PlantMesh.norm(PlantMesh.cross(cy, v(0, 1, 0)));
        double[] cz = PlantMesh.cross(cx, cy);
        // body y is negative above ground, so flatPx is the body point's height plus 1.2 px below
        // ground. cz tilts with the run and has vertical share flat/len, so dividing by it makes
        // the slab's vertical extent exactly flatPx.
        double flatPx = -body[1] + 1.2, span = flatPx / (flat / len);
        PlantMesh.Xf X = new PlantMesh.Xf(
            new double[] {cx[0], cy[0], cz[0], cx[1], cy[1], cz[1], cx[2], cy[2], cz[2]},
            PlantMesh.sub(a, PlantMesh.mul(u, taper * 0.5)));
        b.box(m, m, m, taper, len + taper, span, X, seed, false, ALL);
    }

    /** Bakes one carcass tree: the {@code tree} part and the chamber {@code core} part. */
    static Bake build(int sizeClass, CarcassTree tree, float bodyWidth, float bodyHeight, boolean dead, int variant) {

        // Heights and radii are in pixels, 16 per block. y grows downward, so everything above
        // ground has negative y and y1 lies above y0.
        double H = tree.height() * 16, tr = Math.max(1, tree.trunk() * 8);
        boolean young = sizeClass != 2;
        // Young trunks are at least 8.5% of H thick (class 0) or 7.5% (class 1): H = 64 gives 5.44
        // and 4.8 px.
        if (young) tr = Math.max(tr, H * (sizeClass == 0 ? 0.085 : 0.075));

        int limbsN = sizeClass == 0 ? 3 : sizeClass == 2 ? 5 : 4;
        double fork = sizeClass == 0 ? 0.56 : 0.50;
        int depth = sizeClass == 0 ? 2 : 3;
        // Every seed in build is an offset from s0, so variant·997 keeps the variants' seed ranges
        // apart.
        int s0 = 3200 + (sizeClass == 0 ? 11 : sizeClass == 2 ? 37 : 23) + variant * 997;

        double bw = bodyWidth * 16, bh = bodyHeight * 16;
        double chH = Math.max(bh * 0.85, H * 0.30);
        double hw = Math.max(tree.bulgeWidth() * 8, bw * 0.7);
        double hd = hw * 0.75;
        double y0 = -H * (young ? 0.140 : 0.090), y1 = y0 - chH;
        double forkY = -H * (fork + (young ? 0.060 : 0.0));
        // Chamber centre sits behind the trunk, scaled to the tree.
        double zc = young ? -(tr * 0.90 + hd * 0.3)  : -(tr * 0.85 + hd);
        double footZ = young ? zc * 0.300 : 0.0; // young trees stand partway toward the chamber

        // Chamber slices: width profile, per-ring lean and twist.
        int n = Math.max(6, Math.min(14, (int) Math.round(chH / 3.4)));
        // n is chH/3.4 rounded and clamped to 6..14, so chH = 30 gives 9 slices. sh is the height
        // of one slice.
        double sh = (y0 - y1) / n;
        double sag = dead ? 1.5 : 0.0;
        int cs0 = s0 + 300;
        double[][] sl = new double[n][];
        double[][] ringSize = new double[n][];
        PlantMesh.Xf[] ringAt = new PlantMesh.Xf[n];
        for (int i = 0; i < n; i++) {
            double f = (i + 0.5) / n;
            // The width factor peaks near mid-height and is floored at 0.34 so the ends never
            // pinch shut.
            double rf = Math.max(0.34, Math.pow(Math.sin(Math.PI * (0.10 + 0.82 * f)), 0.6));
            rf *= 1 + 0.13 * Math.exp(-Math.pow((f - 0.40) / 0.18, 2)); // shoulders
            double hwi = hw * rf, hdi = hd * rf;
            // sag is weighted by (1 - f), so a dead chamber's lowest slice drops nearly 1.5 px
            // while the top slice barely moves.
            double yb = y0 - sh * i + sag * (1 - f);
            double xo = (h01(cs0, 2, i) - 0.5) * hwi * 0.16; // subtle lean
            ringAt[i] = new PlantMesh.Xf(PlantMesh.rotZYX(0, (h01(cs0, 1, i) - 0.5) * 0.32, 0).r,
                v(xo, yb + sh * 0.15, zc));
            ringSize[i] = new double[] {hwi, hdi};
            sl[i] = new double[] {xo, yb - sh / 2, zc, hwi, hdi};
        }
        Shape S = new Shape(sl);
        // More negative y is higher, so min lifts the young fork to at least 0.08·H above the
        // chamber top, but never above 0.7·H. Example: H = 64 and y1 = -40 give max(-44.8, -45.12)
        // = -44.8.
        if (young) forkY = Math.min(forkY, Math.max(-H * 0.7, y1 - H * 0.08));

        // ===================== TREE =======================================
        PlantMesh.Builder t = new PlantMesh.Builder(ATLAS_W, ATLAS_H);

        // Root flare: young trees get two buttress fins plus a thin surface tail
        // per root; older trees a single tapering root chain.
        int nroots = 5 + limbsN / 2 + (sizeClass == 2 ? 1 : 0);
        // nroots is 6, 7 or 8 for classes 0, 1 and 2, so the base-vine loop always finds roots 1,
        // 3 and 5.
        double[][][] rootA = new double[nroots][][];
        for (int k = 0; k < nroots; k++) {
            double ang = k * 2 * Math.PI / nroots + 0.35 + h01(s0, 10, k) * 0.5;
            double len = H * (0.30 + 0.16 * h01(s0, 11, k));
            double[] p0 = v(Math.sin(ang) * tr * 0.4, -tr * 1.3, Math.cos(ang) * tr * 0.4);
            double[] p1 = v(Math.sin(ang) * tr * 1.25, -tr * 0.45, Math.cos(ang) * tr * 1.25);
            double r2 = Math.max(len * 0.55, tr * 1.6), r3 = Math.max(len, tr * 2.2);
            double[] p2 = v(Math.sin(ang) * r2, 0.1, Math.cos(ang) * r2);
            double[] p3 = v(Math.sin(ang) * r3, 0.7, Math.cos(ang) * r3);
            if (young) {
                double wall = H * (0.13 + 0.05 * h01(s0, 16, k));
                double ra = tr * 0.75, rb = tr * 2.1, rc = Math.max(len * 0.62, tr * 2.9), rd = Math.max(len, tr * 3.7);
                p0 = v(Math.sin(ang) * ra, -wall, footZ + Math.cos(ang) * ra);
                p1 = v(Math.sin(ang) * rb, -H * 0.055, footZ + Math.cos(ang) * rb);
                p2 = v(Math.sin(ang) * rc, -1.4, footZ + Math.cos(ang) * rc);
                // The tip at y 0.7 sinks just below ground level.
                p3 = v(Math.sin(ang) * rd, 0.7, footZ + Math.cos(ang) * rd);
                double[][] pts = {p0, p1, p2, p3};
                rootA[k] = pts;
                fin(t, ROOT, p0, p1, tr * 0.62, s0 + 20 + k);
                fin(t, ROOT, p1, p2, tr * 0.42, s0 + 60 + k);
                // Thin surface tail out to the root tip.
                t.chain(ROOT, new double[][] {p2, p3}, new double[] {tr * 0.30, 0.4}, s0 + 100 + k);
            } else {
                double[][] pts = {p0, p1, p2, p3}; rootA[k] = pts;
                t.chain(ROOT, pts, new double[] {tr * 0.62, tr * 0.50, tr * 0.28, 0.35}, s0 + 20 + k);
            }
        }
        // Sorting by tip z makes the indices stand for position: rootA[0] ends furthest toward -z,
        // the chamber side. The vine loops below pick roots by these indices.
        Arrays.sort(rootA, Comparator.comparingDouble(r -> r[3][2]));
        if (young) {
            // Raised earth butt so the roots emerge from a rounded foot.
            t.box(BARK, BARK, BARK, tr * 1.9 * 2.0, H * 0.050, tr * 1.9 * 2.0,
                new PlantMesh.Xf(PlantMesh.rotZYX(0, 0.4, 0).r, v(0, 0.4, footZ)), s0 + 35, false, ALL);
            // 1.1853981633974482 is 0.4 + π/4, so this block is turned 45° from the first one and
            // their corners alternate.
            t.box(BARK, BARK, BARK, tr * 1.9 * 1.6, H * 0.100, tr * 1.9 * 1.6,
                new PlantMesh.Xf(PlantMesh.rotZYX(0, 1.1853981633974482, 0).r, v(0, 0.4, footZ * 0.8)), s0 + 36, false, ALL);
        }

        // Twisting trunk: a centreline chain plus spiralling strands around it.
        double leanX = (h01(s0, 12) - 0.5) * H * 0.06, leanZ = (h01(s0, 13) - 0.5) * H * 0.04 + H * 0.02;
        int cn = young ? 11 : 7;
        double[][] core = new double[cn][];
        double[] coreR = new double[cn];
        for (int i = 0; i < cn; i++) {
            double yy, base_x, base_z, rr;
            if (young) {
                double f = i / (cn - 1.0); yy = forkY * f; rr = tr * (1.05 - 0.2 * f);
                base_x = leanX * f * f; base_z = leanZ * f * f;
            } else {
                // This equals i / (cn - 1), because cn is 7 for older trees.
                double f = i / 6.0; yy = forkY * f; rr = tr * (1.05 - 0.2 * i / 6.0);
                base_x = leanX * f * f; base_z = leanZ * f * f;
            }
            double wx = (h01(s0, 14, i) - 0.5) * tr * 0.25, wz = (h01(s0, 15, i) - 0.5) * tr * 0.2;
            double x = base_x + wx, z = base_z + wz;
            if (young) {
                // Over the chamber's height the young trunk is pushed back clear of it.
                z += Math.max(0, zc + hd * 1.1 + rr * 0.8) * wrap(yy, y0, chH);
            }
            core[i] = v(x, yy, z);
            coreR[i] = rr;
        }
        // One continuous spine for the trunk.
        t.chain(BARK, core, coreR, s0 + 30, 0.2, 0.6, false);
        double sr = tr * 0.5;
        for (int sidx = 0; sidx < (young ? 4 : 3); sidx++) {
            int pn = young ? 16 : 13;
            double[][] pts = new double[pn][];
            double[] radii = new double[pn];
            for (int i = 0; i < pn; i++) {
                double f = i / (pn - 1.0);
                if (!young) {
                    double ang = sidx * 2 * Math.PI / 3 + f * 2.4 + 0.4;
                    double rr = tr * (0.62 + 0.35 * (1 - f) * (1 - f));
                    // Capping the index at 6 relies on older trees having a seven-point core.
                    double[] c = core[Math.min(6, (int) (f * 6))];
                    pts[i] = v(c[0] + rr * Math.sin(ang), forkY * f,
                        c[2] + rr * Math.cos(ang) * 0.85 + tr * 0.12);
                    radii[i] = tr * (0.55 - 0.15 * f);
                } else {
                    // Young strands follow the core and flare out at the foot.
                    double yy = forkY * f;
                    // foot is 1 at f = 0 and 0 from f = 0.16 upward; f = 0.08 gives 0.25.
                    double foot = Math.pow(Math.max(0, 1 - f / 0.16), 2);
                    double[] cc = coreAt(core, coreR, yy);
                    // Strands 0 and 2 bend to +x and strands 1 and 3 to -x. Strands 0 and 1 are
                    // the outer prongs.
                    int side = sidx % 2 == 0 ? 1 : -1;
                    if (sidx < 2) {
                        // Outer prongs: start at the core, then over the chamber's
                        // height bend out to run along its sides.
                        double w = wrap(yy, y0, chH), ht = Math.max(0, Math.min(1, (y0 - yy) / chH));
                        double[] c = S.at(ht);
                        double bx = cc[0] + side * cc[2] * (0.70 + 0.40 * foot);
                        double bz = cc[1] - cc[2] * 0.55 + (footZ - cc[1]) * foot;
                        double wx = c[0] + side * Math.max(c[3] * 0.88 + sr * 0.35, cc[2] * 0.70);
                        double wz = c[2] + c[4] * 0.3;
                        pts[i] = v(bx + (wx - bx) * w, yy, bz + (wz - bz) * w);
                        radii[i] = sr * (1.15 - 0.35 * f + 0.7 * foot);
                    } else {
                        double ang = side * (2.0 + f * 1.3);
                        double rr = cc[2] * (0.8 + 0.6 * foot);
                        pts[i] = v(cc[0] + rr * Math.sin(ang), yy,
                            cc[1] - rr * Math.cos(ang));
                        radii[i] = sr * (1.0 - 0.3 * f + 0.6 * foot);
                    }
                }
            }
            t.chain(BARK_TW, pts, radii, s0 + 40 + sidx, 0.3, 0.6, false);
        }

        // Hierarchical branching: recursive forks down to leaf-cube ends.
        double[] crownBase = core[cn - 1];
        List<double[]> ends = new ArrayList<>(), strands = new ArrayList<>();
        List<double[][]> limbs = new ArrayList<>();
        List<Branch> branches = new ArrayList<>();
        // Only 4- and 5-limb crowns get a stub limb, which is 0.55 as long and one fork level
        // shallower.
        int stubLimb = limbsN > 3 ? (int) (h01(s0, 54) * limbsN) : -1;
        // Young crowns reach a little less far.
        double reach = young ? 0.916 : 1.0;
        for (int k = 0; k < limbsN; k++) {
            double yaw = k * 2 * Math.PI / limbsN + 0.4 + (h01(s0, 50, k) - 0.5) * 1.1;
            double pitch = 0.7 + 0.55 * h01(s0, 51, k);
            double[] base = PlantMesh.add(crownBase, v(0, H * 0.06 * h01(s0, 52, k), 0));
            double L = H * (0.20 + 0.14 * h01(s0, 53, k)) * (k == stubLimb ? 0.55 : 1) * reach;
            limbs.add(new double[][] {base, PlantMesh.add(base, PlantMesh.mul(turn(yaw, pitch), L))});
            // path {k} keeps each limb's hashes apart. The central pole uses path {9}, outside
            // 0..4, and its own seed.
            growBranch(branches, s0 + k * 101, base, yaw, pitch, L, tr * 0.62,
                k == stubLimb ? depth - 1 : depth, ends, strands, new int[] {k}, 0);
        }
        // Central pole carrying the top of the crown.
        growBranch(branches, s0 + 777, crownBase, h01(s0, 55) * 6.28, 1.3 + 0.15 * h01(s0, 56),
            H * 0.17 * reach, tr * 0.5, Math.max(1, depth - 1), ends, strands, new int[] {9}, 0);

        // Leaf density: a broad dome of cube clusters from the branch geometry.
        ends.add(PlantMesh.add(crownBase, v(0, -H * 0.18 * reach, 0)));
        double cs = H * (sizeClass == 0 ? 0.15 : young ? 0.12 : 0.11);
        double domeX = 0, domeZ = 0, domeTop = 0, spread = 0;
        int twigs = ends.size();
        // twigs is fixed before the fill clusters are added, so the dome centre and top come only
        // from branch ends. domeTop starts at 0 and keeps the highest, most negative y.
        for (double[] e : ends) { domeX += e[0] / twigs; domeZ += e[2] / twigs; domeTop = Math.min(domeTop, e[1]); }
        for (double[] e : ends) spread += Math.hypot(e[0] - domeX, e[2] - domeZ) / twigs;
        int fill = 3 + limbsN;
        for (int k = 0; k < fill; k++) {
            double a = k * 2 * Math.PI / fill + h01(s0, 57, k) * 0.9, rr = spread * (0.15 + 0.5 * h01(s0, 58, k));
            ends.add(v(domeX + Math.sin(a) * rr, domeTop + (crownBase[1] - domeTop) * (0.1 + 0.3 * h01(s0, 59, k)),
                domeZ + Math.cos(a) * rr));
        }
        ends.add(v(domeX, domeTop - cs * 0.1, domeZ));

        int fuller = young ? 1 : 0; // one extra leaf cube per cluster on young trees

        // Coarse tier: the thick branches and the first cube of each leaf cluster.
        for (Branch b : branches) if (b.level <= 1) branchQuads(t, b);
        for (int j = 0; j < ends.size(); j++) leafCubes(t, s0, ends.get(j), j, cs, dead, true, fuller);
        t.fineFromHere(); // fine tier: thinner branches, remaining leaf cubes, strands
        for (Branch b : branches) if (b.level > 1) branchQuads(t, b);
        for (int j = 0; j < ends.size(); j++) leafCubes(t, s0, ends.get(j), j, cs, dead, false, fuller);
        // About 35% of clusters get a hanging strand. On living trees, 60% of those also get a
        // leaf at pts[2], one point above the strand's lower end.
        for (int j = 0; j < ends.size(); j++) if (h01(s0, 68, j) < 0.35) {
            double L = H * (0.05 + 0.20 * Math.pow(h01(s0, 69, j), 1.5)) * (dead ? 0.7 : 1);
            double[][] pts = strand(t, STRAND, PlantMesh.add(ends.get(j), v(0, cs * 0.3, 0)), L, 0.38, s0 + 80 + j);
            if (!dead && h01(s0, 71, j) < 0.6)
                t.petal(j % 3 == 0 ? LEAF_B : LEAF, 2.6, 1.8, 2.0, 2, 2.6, 6.28 * h01(s0, 72, j), pts[pts.length - 2], 0);
        }
        for (int j = 0; j < strands.size(); j++)
            strand(t, STRAND, strands.get(j), H * (0.08 + 0.12 * h01(s0, 73, j)) * (dead ? 0.7 : 1), 0.35, s0 + 90 + j);

        // Fallen-leaf decals scattered on the ground around the foot.
        for (int k = 0; k < 18 + 6 * limbsN; k++) {
            // This places 36, 42 or 48 decals for 3, 4 or 5 limbs.
            double ang = h01(s0, 130, k) * 6.28, rr = tr * (young ? 2.1 : 1.6) + H * 0.5 * h01(s0, 131, k);
            double[] c = v(Math.sin(ang) * rr, -0.15, footZ + Math.cos(ang) * rr);
            t.flatQuad(FALLS[k % FALLS.length], PlantMesh.add(c, v(-0.7, 0, -0.7)), PlantMesh.add(c, v(0.7, 0, -0.7)),
                PlantMesh.add(c, v(0.7, 0, 0.7)), PlantMesh.add(c, v(-0.7, 0, 0.7)));
        }
        // A few grass tuft cards around the foot.
        double tuft = tr * (young ? 2.05 : 1.6);
        for (int k = 0; k < 4; k++) {
            double ang = k * 1.7 + 0.9;
            t.plane(TUFT, 3.0 + tr * 0.50, 1.8 + tr * 0.15,
                new PlantMesh.Xf(PlantMesh.rotZYX(0, ang, 0).r,
                    v(Math.sin(ang) * tuft, 0, footZ + Math.cos(ang) * tuft)));
        }

        // ===================== CORE (chamber) ==============================
        PlantMesh.Builder c = new PlantMesh.Builder(ATLAS_W, ATLAS_H);

        // Shell rings: flat-walled boxes following the chamber profile, split
        // where the front, side and top openings are.
        for (int i = 0; i < n; i++) {
            double f = (i + 0.5) / n;
            // Top openings reuse the front gap, since a ring can open only its front wall and its
            // +x side wall.
            ring(c, ringAt[i], i % 4 != 0 ? WEAVE : WEAVE_B, ringSize[i][0], ringSize[i][1], sh * 1.3,
                cs0 + i, frontSplit(f) || topSplit(f), sideSplit(f));
        }

        // Extra weave boxes stuck into the shell surface, kept out of the openings.
        for (int k = 0; k < 4 + n / 3; k++) {
            double f = 0.18 + 0.64 * h01(cs0, 3, k);
            double ang = (h01(cs0, 4, k) - 0.5) * 2.6;
            // ang 0 faces -z and positive angles turn toward +x. Only the positive side is kept
            // out of the side window, because ring opens that window on +x.
            if (Math.abs(ang) < 0.75 && (frontSplit(f) || topSplit(f))) continue; // not in the mouth
            if (ang > 0.90 && sideSplit(f)) continue; // nor across the side window
            // The 0.8 inset sinks each box partly into the shell.
            double[][] q = S.surf(f, ang, -0.8);
            double[] a = S.at(f);
            double sz = Math.min(a[3], a[4]) * (0.5 + 0.25 * h01(cs0, 5, k));
            c.box(k % 2 == 0 ? WEAVE_B : WEAVE, k % 2 == 0 ? WEAVE_B : WEAVE, k % 2 == 0 ? WEAVE_B : WEAVE,
                sz * 1.5, sz * 1.7, sz, basis(q[1], q[0]), cs0 + 50 + k, true, ALL);
        }

        // Dark cavity backing inside the chamber, then marked to glow.
        c.box(CAVITY, CAVITY, CAVITY, hw * 1.5, chH * 0.80, 0.8,
            PlantMesh.Xf.at(0, (y0 + y1) / 2, zc + hd * 0.72), cs0 + 60, true, ALL);
        c.glowHere();

        // Lip posts and rails framing the front, side and top openings.
        double frontT = 0.42, sideT = 0.62, topT = 0.92;
        // frontT, sideT and topT lie inside frontSplit, sideSplit and topSplit. Moving one outside
        // its range puts lips where the shell is closed.
        double[] fa = S.at(frontT), sa = S.at(sideT), ta = S.at(topT);
        lips(c, S, frontT, 0, fa[3] * 0.72, chH * 0.30, cs0 + 70);
        // Side lips face +x to match the side window. They take their width from the depth a[4],
        // since that window runs along z.
        lips(c, S, sideT, Math.PI / 2, sa[4] * 0.84, chH * 0.24, cs0 + 80);
        lips(c, S, topT, 0, ta[3] * 0.72, chH * 0.16, cs0 + 90);

        // Bone ribs across the front opening.
        double[][] ribSurface = S.surf(frontT, 0, 0.10);
        ribs(c, ribSurface[0], basis(ribSurface[1], ribSurface[0]), fa[3] * 0.72,
            chH * 0.30, cs0 + 100, Math.max(0.5, hw / 9));

        // ===================== VINE STRANGLERS ============================
        double vr = sizeClass == 0 ? 0.5 : sizeClass == 2 ? 1.1 : 0.8;
        int bands = sizeClass == 0 ? 5 : sizeClass == 2 ? 8 : 7;
        int climbs = sizeClass == 0 ? 2 : sizeClass == 2 ? 5 : 4;
        int vs0 = s0 + 500;
        List<Thorn> thorns = new ArrayList<>();
        for (int k = 0; k < bands; k++) {
            // Bands are spread evenly over f from 0.10 to 0.90 at their centres: 5 bands give f =
            // 0.18, 0.34, 0.50, 0.66 and 0.82.
            double f = 0.10 + 0.80 * (k + 0.5) / bands;
            double[] a = S.at(f);
            // Bands span from the chamber front back to the trunk.
            double front = a[2] - a[4], back = tr;
            double ax = Math.max(a[3], tr) + vr + 0.5;
            if (young) {
                // Young bands hug the actual core at their height.
                double[] cc = coreAt(core, coreR, a[1]);
                back = cc[1] + cc[2];
                ax = Math.max(a[3] * 0.88 + sr * 1.35, cc[2]) + vr + 0.3;
            }
            // The band ellipse is centred midway between the chamber front and the trunk, with vr
            // + 0.4 of clearance.
            double cz = (front + back) * 0.5, az = (back - front) * 0.5 + vr + 0.4;
            // Tilted off level, alternating direction band by band.
            double tilt = (k % 2 != 0 ? 1 : -1) * (0.7 + 0.5 * h01(vs0, 1, k)) * a[4];
            double tiltDir = (h01(vs0, 3, k) - 0.5) * 0.5;
            int seed = vs0 + 10 + k, ringN = 16;
            c.strangleBand(k % 2 == 0 ? VINE_B : VINE, a[0], cz, ax, az, a[1],
                vr * (0.85 + 0.3 * h01(vs0, 2, k)), ringN, tilt, tiltDir, seed, 0,
                THORN_D, THORN);
            // This uses the same arguments and seed as the band above, so the thorn sites land on
            // its ring while the two calls stay in step.
            double[][] pts = PlantMesh.Builder.ringPoints(a[0], cz, ax, az, a[1], ringN, tilt, tiltDir, seed);
            for (int j = 0; j < 3; j++) {
                double[] p = pts[(int) (h01(seed, 71, j) * ringN)];
                double[] d = PlantMesh.norm(v(p[0] - a[0], -0.4 + h01(seed, 72, j) * 0.8, p[2] - cz));
                thorns.add(new Thorn(p, d, 1.6 + h01(seed, 73, j) * 1.4, 0.4, seed + j));
            }
        }
        // Climbing vines: from a root tip, up the chamber's sides, behind the
        // trunk at the fork and out along a limb.
        double[] mid5 = S.at(0.5);
        for (int j = 0; j < climbs; j++) {
            int side = j % 2 == 0 ? 1 : -1;
            double[][] rt = rootA[j % rootA.length];
            double[][] lb = limbs.get((j * 2 + 1) % limbs.size());
            // j/2 gives each left/right pair the same heights; the next pair sits higher.
            double[] a1 = S.surf(0.20 + 0.10 * (j / 2), -side * 0.95, vr)[0];
            double[] a2 = S.surf(0.55 + 0.12 * (j / 2), side * 0.55, vr)[0];
            double[] a3 = S.surf(0.80, side * 1.45, vr)[0];
            double by = forkY * (0.88 - 0.05 * (j / 2));
            double[] behind = v(side * (tr + vr) * 1.05, by, tr * 0.75);
            if (young) {
                double[] cc = coreAt(core, coreR, by);
                behind = v(cc[0] + side * (cc[2] + vr) * 1.05, by, cc[1] + cc[2] * 0.75);
            }
            double[][] pts = {
                PlantMesh.add(rt[3], v(0, -0.4, 0)), PlantMesh.add(rt[2], v(0, -vr * 1.6, 0)),
                a1, a2, a3, behind, PlantMesh.add(lb[0], v(0, -1, 0)),
                PlantMesh.add(PlantMesh.add(lb[0], PlantMesh.mul(PlantMesh.sub(lb[1], lb[0]), 0.55)),
                    v(0, -vr * 1.2, 0))};
            // catmull with sub 3 turns the 8 controls into 22 points. Thorns on every 3rd inner
            // point face away from the chamber's mid-height axis.
            thornyVine(c, thorns, catmull(pts, 3), vr * (0.9 + 0.2 * h01(vs0, 4, j)), vs0 + 40 + j * 7, mid5, 3, j % 2 == 0 ? VINE_B : VINE);
        }
        // Vines running from the chamber's base out along the roots.
        for (int j = 0; j < 3 && 1 + 2 * j < rootA.length; j++) {
            double[][] root = rootA[1 + 2 * j];
            double[] f = S.surf(0.06, (j - 1) * 0.9, vr * 0.6)[0];
            double[][] pts = {f,
                PlantMesh.add(root[1], v(0, -vr * 1.4, 0)), PlantMesh.add(root[2], v(0, -vr * 1.2, 0)),
                PlantMesh.add(root[3], v(0, -vr, 0))};
            thornyVine(c, thorns, catmull(pts, 3), vr * 0.85, vs0 + 90 + j, null, 4, VINE);
        }
        // Vines hanging from the limbs down to the chamber's shoulder.
        for (int j = 0; j < Math.min(dead ? 2 : 3, limbs.size()); j++) {
            double[][] lb = limbs.get(j);
            double[] top = PlantMesh.add(lb[0], PlantMesh.mul(PlantMesh.sub(lb[1], lb[0]), 0.7));
            double[] side = S.surf(0.84, (j - 1) * 1.1, vr * 0.5)[0];
            double[] mid = PlantMesh.add(PlantMesh.mul(PlantMesh.add(top, side), 0.5), v(0, dead ? 3 : 1.5, 0));
            thornyVine(c, thorns, catmull(new double[][] {top, mid, side}, 3), vr * 0.75, vs0 + 100 + j, null, 3, VINE_B);
        }
        // Thorns from the bands and all vines are collected first, so all of them can land in the
        // fine tier here.
        c.fineFromHere(); // thorns go in the fine tier
        for (Thorn th : thorns) c.thorn(THORN_D, THORN, th.base, th.d, th.length, th.r, th.seed, 0);

        // Sap drips running down from the chamber's base.
        double[] edge = S.at(0.03);
        for (int k = 0; k < (dead ? 1 : 3); k++) {
            // The drips start 1 px under the chamber bottom, lowered by the same sag as a dead
            // chamber's bottom slice.
            double[] top = v(edge[0] + (k - 1) * hw * 0.35, y0 + 1 + sag, edge[2] - hd * 0.3 * (k % 2));
            strand(c, SAP, top, 2 + 2.5 * h01(cs0, 6, k), 0.3, cs0 + 110 + k);
        }
        double[] a0 = S.at(0.00);
        double pr = a0[3] * 1.2;
        // The puddle spans -pr to +0.6·pr in z, so it reaches further toward the front (-z) side.
        c.flatQuad(PUDDLE, v(a0[0] - pr, -0.2, a0[2] - pr), v(a0[0] + pr, -0.2, a0[2] - pr),
            v(a0[0] + pr, -0.2, a0[2] + pr * 0.6), v(a0[0] - pr, -0.2, a0[2] + pr * 0.6));

        // zc is negative, so shift is positive and half the chamber's offset. chrysalisZ works out
        // to -(zc/2)/16, which equals shift. Example: zc = -20 px gives shiftPx 10 and 0.625
        // blocks for both fields.
        double shiftPx = -zc / 2;
        float shift = (float) (shiftPx / 16);
        return new Bake(t.build(), c.build(), shift,
            (float) (-y0 / 16), (float) (-y1 / 16), (float) (-(zc + shiftPx) / 16),
            (float) (hw / 16), (float) (hd / 16));
    }

    /** Baked tree and core parts plus the chamber placement, in blocks. */
    record Bake(PlantMesh.Part tree, PlantMesh.Part core, float shift,
                float chrysalisBottom, float chrysalisTop, float chrysalisZ,
                float halfWidth, float halfDepth) {}

    private static void growBranch(List<Branch> out, int s0, double[] base, double yaw, double pitch,
                                   double L, double r, int depth, List<double[]> ends,
                                   List<double[]> strands, int[] path, int level) {
        double[] d = turn(yaw, pitch);
        double[] end = PlantMesh.add(base, PlantMesh.mul(d, L));
        // Bowed midpoint.
        double[] side = Math.abs(d[1]) < 0.95 ? PlantMesh.norm(PlantMesh.cross(d, v(0, -1, 0))) : v(1, 0, 0);
        // Randomness is hashed from the seed and the path, so each branch's shape depends on its
        // place in the tree, not on call order.
        double bow = (h01(with(new int[] {s0, 1}, path)) - 0.5) * L * 0.18;
        double[] mid = PlantMesh.add(PlantMesh.add(base, PlantMesh.mul(d, L * 0.5)),
            PlantMesh.add(PlantMesh.mul(side, bow), v(0, L * 0.04, 0)));
        out.add(new Branch(base, mid, end, r, s0 + path.length * 17 + path[path.length - 1], level));
        if (h01(with(new int[] {s0, 2}, path)) < 0.30) strands.add(mid);
        // A depth-0 branch ends in one leaf cluster at its tip and grows no children.
        if (depth == 0) { ends.add(end); return; }
        double forks = h01(with(new int[] {s0, 3}, path));
        // About 20% of forks are single, 45% two-way and 35% three-way.
        int n = forks < 0.20 ? 1 : forks < 0.65 ? 2 : 3;
        for (int k = 0; k < n; k++) {
            // At multi-way forks some branches stop short as a stub ending in a leaf cluster.
            boolean stub = n > 1 && h01(with(with(new int[] {s0, 8}, path), k)) < 0.22;
            double dy = (k - (n - 1) / 2.0) * (0.6 + 0.6 * h01(with(with(new int[] {s0, 4}, path), k)))
                + (h01(with(with(new int[] {s0, 5}, path), k)) - 0.5) * 0.8;
            // Pitch flattens by about 22% per level and is floored at 0.1.
            double np = Math.max(0.1, pitch * 0.78 - 0.04 + (h01(with(with(new int[] {s0, 6}, path), k)) - 0.5) * 0.7);
            double f = h01(with(with(new int[] {s0, 7}, path), k));
            growBranch(out, s0, end, yaw + dy, np, L * (stub ? 0.30 + 0.15 * f : 0.50 + 0.38 * f),
                r * 0.62, stub ? 0 : depth - 1, ends, strands, with(path, k), level + 1);
        }
        // Only depth-1 branches get here. They add a second end 0.5 px above the fork, besides
        // their children's ends.
        if (depth <= 1) ends.add(PlantMesh.add(end, v(0, -0.5, 0)));
    }

    private static void branchQuads(PlantMesh.Builder t, Branch b){
        // Smooth three-point tube; thin branches use the BRANCH texture.
        t.chain(b.r < 2.2 ? BRANCH : BARK, new double[][] {b.base, b.mid, b.end},
            new double[] {b.r, b.r * 0.86, b.r * 0.72}, b.seed, 0.25, 0.6, false);
    }

    /** Leaf cubes of one cluster: the first pass draws only cube 0, the second the rest. */
    private static void leafCubes(PlantMesh.Builder t, int s0, double[] e, int j,
                                  double cs, boolean dead, boolean first, int fuller) {
        int n = (h01(s0, 60, j) < 0.6 ? 3 : 4) + fuller;
        // This override ignores fuller. With n = 0, neither pass draws anything.
        if (dead) n = h01(s0, 61, j) < 0.45 ? 1 : 0; // dead crowns keep at most one cube
        // The first pass draws only k = 0; the second draws k = 1 to n - 1.
        for (int k = first ? 0 : 1; k < (first ? Math.min(1, n) : n); k++) {
            double sz = cs * (0.65 + 0.65 * h01(s0, 62, j, k));
            double ox = (h01(s0, 63, j, k) - 0.5) * cs * 1.1;
            double oy = (h01(s0, 64, j, k) - 0.6) * cs * 0.7;
            double oz = (h01(s0, 65, j, k) - 0.5) * cs * 1.1;
            double r = h01(s0, 66, j, k);
            PlantMesh.Mat m = r < 0.5 ? LEAVES_A : r < 0.75 ? LEAVES_B : LEAVES_C;
            // slightly flattened leaf cubes
            t.box(m, m, m, sz, sz * 0.82, sz,
                new PlantMesh.Xf(PlantMesh.rotZYX(0, h01(s0, 67, j, k) * 1.4, 0).r,
                    PlantMesh.add(e, v(ox, oy + sz * 0.4, oz))), s0 + 70 + j * 5 + k, false, ALL);
        }
    }

    /** A short wavy strand hanging down from {@code top}; returns its points. */
    private static double[][] strand(PlantMesh.Builder b, PlantMesh.Mat m, double[] top, double length, double r, int seed) {
        // The strand has four points and its radii taper to 0.65·r. A positive length hangs it
        // downward.
        int n = 3; double[][] pts = new double[n + 1][]; double[] radii = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            pts[i] = v(top[0] + 0.6 * Math.sin(f * 2.4 + h01(seed, 1) * 3) * f * 2,
                top[1] + length * f, top[2] + 0.3 * Math.cos(f * 2 + h01(seed, 2) * 3) * f * 2);
            radii[i] = r * (1 - 0.35 * i / n);
        }
        b.chain(m, pts, radii, seed);
        return pts;
    }

    /** One shell ring in its local frame: front, back and two side walls. The
     *  front wall and the {@code +x} side wall can open in the middle. */
    private static void ring(PlantMesh.Builder c, PlantMesh.Xf X, PlantMesh.Mat m, double hwi, double hdi, double h,
                             int seed, boolean frontOpen, boolean sideOpen) {
        // Wall thickness is 40% of the smaller half-size, clamped to 1..3 px: hwi 5 and hdi 3.75
        // give 1.5.
        double th = Math.max(1, Math.min(3, Math.min(hwi, hdi) * 0.4));
        double zf = -hdi + th / 2, zb = hdi - th / 2;
        if (frontOpen) {
            // The gap is 0.72·hwi wide, and each piece runs from wx out to hwi.
            double wx = hwi * 0.36, w = hwi - wx;
            c.box(m, m, m, w, h, th, X.mul(PlantMesh.Xf.at(-(hwi + wx) / 2, 0, zf)), seed, false, ALL);
            c.box(m, m, m, w, h, th, X.mul(PlantMesh.Xf.at((hwi + wx) / 2, 0, zf)), seed + 1, false, ALL);
        } else {
            c.box(m, m, m, 2 * hwi, h, th, X.mul(PlantMesh.Xf.at(0, 0, zf)), seed, false, ALL);
        }
        c.box(m, m, m, 2 * hwi, h, th, X.mul(PlantMesh.Xf.at(0, 0, zb)), seed + 2, false, ALL);
        // Side walls span between the front and back walls.
        double inner = hdi - th;
        // Side walls are 2·inner long, so they fit between the front and back walls without
        // overlap.
        c.box(m, m, m, th, h, 2 * inner, X.mul(PlantMesh.Xf.at(-hwi + th / 2, 0, 0)), seed + 3, false, ALL);
        if (sideOpen) {
            // The side gap is 0.84·hdi wide.
            double wz = hdi * 0.42, d = inner - wz;
            c.box(m, m, m, th, h, d, X.mul(PlantMesh.Xf.at(hwi - th / 2, 0, -(inner + wz) / 2)), seed + 4, false, ALL);
            c.box(m, m, m, th, h, d, X.mul(PlantMesh.Xf.at(hwi - th / 2, 0, (inner + wz) / 2)), seed + 5, false, ALL);
        } else {
            c.box(m, m, m, th, h, 2 * inner, X.mul(PlantMesh.Xf.at(hwi - th / 2, 0, 0)), seed + 4, false, ALL);
        }
    }

    /** Posts on either side of an opening plus rails above and below it. */
    private static void lips(PlantMesh.Builder c, Shape S, double t, double ang,
                             double w, double h, int seed) {
        double[][] q = S.surf(t, ang, 0.10); // just proud of the shell
        PlantMesh.Xf M = basis(q[1], v(0, 0, 0));
        for (int s = -1; s <= 1; s += 2) {
            // Posts sit w/2 + 0.4 to either side and half a pixel further out along the normal.
            // The opposite-signed yaw cants each post toward the opening.
            double[] at = PlantMesh.add(q[0], PlantMesh.add(PlantMesh.mul(q[1], 0.5),
                M.n(v(s * (w / 2 + 0.4), 0, 0)))); // canted inward
            c.box(LIP, LIP, LIP, 1.6, h * 1.05, 1.8, new PlantMesh.Xf(M.mul(PlantMesh.rotZYX(0, -s * 0.45, 0)).r, at), seed + 3 + s, true, ALL);
            double[] end = PlantMesh.add(q[0], PlantMesh.add(PlantMesh.mul(q[1], 0.35),
                M.n(v(0, s * (h / 2 + 0.2), 0))));
            c.box(LIP, LIP, LIP, w * 0.75, 1.4, 1.4, new PlantMesh.Xf(M.r, end), seed + 6 + s, true, ALL);
        }
    }
    /** A vertical bone with short curved ribs to either side, on the local shell surface. */
    private static void ribs(PlantMesh.Builder c, double[] q, PlantMesh.Xf M,
                             double w, double h, int seed, double k) {
        // Vertical spine slightly proud of the surface.
        double[] top = PlantMesh.add(q, M.n(v(0, -h * 0.42, -0.4)));
        double[] bot = PlantMesh.add(q, M.n(v(0, h * 0.42, -0.4)));
        // basis maps local -z to the outward normal, so the negative z offsets put the bones in
        // front of the surface.
        c.segment(BONE, top, bot, 0.5 * k, seed, 0.6, 0, true, true);
        for (int i = 0; i < 4; i++) {
            // Ribs sit at -0.32h, -0.11h, 0.10h and 0.31h.
            double y = -h * 0.32 + i * h * 0.21;
            for (int s = -1; s <= 1; s += 2) {
                double[][] pts = {PlantMesh.add(q, M.n(v(s * 0.5, y, -0.7))),
                    PlantMesh.add(q, M.n(v(s * w * 0.28, y + 0.5, -1.0))),
                    PlantMesh.add(q, M.n(v(s * w * 0.46, y + 1.3, -0.2)))};
                if (i == 3 && s > 0) pts = new double[][] {pts[0], pts[1]}; // last rib on one side is shorter
                double[] radii = pts.length == 3
                    ? new double[] {0.38 * k, 0.34 * k, 0.30 * k}
                    : new double[] {0.38 * k, 0.34 * k};
                c.chain(BONE, pts, radii, seed + 10 + i * 2 + (s > 0 ? 1 : 0));
            }
        }
    }

    /** A vine chain along {@code pts}; every {@code every}-th inner point adds a thorn,
     *  pointing away from {@code axis} when given, otherwise in a random tilted direction. */
    private static void thornyVine(PlantMesh.Builder c, List<Thorn> thorns, double[][] pts, double r, int seed,
                                   double[] axis, int every, PlantMesh.Mat m) {
        double[] radii = new double[pts.length];
        Arrays.fill(radii, r);
        c.chain(m, pts, radii, seed, 0.45, 0.6, false);
        // Endpoints never get thorns. Thorns are only collected here and are drawn by the caller.
        for (int i = 1; i < pts.length - 1; i += every) {
            double[] q = pts[i];
            double[] d = axis != null ? v(q[0] - axis[0], -0.3 + h01(seed, 1, i) * 0.6, q[2] - axis[2])
                : v(h01(seed, 2, i) - 0.5, -0.6, h01(seed, 3, i) - 0.5);
            // A near-zero direction cannot be normalised, so that thorn is skipped.
            if (PlantMesh.len(d) < 0.001) continue;
            thorns.add(new Thorn(q, PlantMesh.norm(d), r * (2.4 + 1.6 * h01(seed, 4, i)), Math.max(0.3, r * 0.55),
                seed + i));
        }
    }

    private record Branch(double[] base, double[] mid, double[] end, double r, int seed, int level) {}

    /** A thorn: base on a band or vine, d pointing outward. */
    private record Thorn(double[] base, double[] d, double length, double r, int seed) {}
}
