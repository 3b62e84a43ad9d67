package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Baked plant meshes: quads built once from tubes, cards, boxes and thorns, in model pixels
 * (16 per block, y down), and drawn in the entity vertex format.
 */
public final class PlantMesh {
    private PlantMesh() {}

    /** An unlit, additive glow type for a texture. */
    public static final Function<ResourceLocation, RenderType> GLOW_TYPE = RenderType::eyes;

    /** A rectangle of the atlas, in pixels; a decal maps whole onto one card or face. */
    public record Mat(int u, int v, int w, int h, boolean decal) {
    }

    /** An affine frame: r is 3x3 row-major (its columns are the local axes), t the origin. */
    public static final class Xf {
        public static final Xf I = new Xf(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, new double[] {0, 0, 0});

        public final double[] r;
        public final double[] t;

        public Xf(double[] r, double[] t) {
            this.r = r;
            this.t = t;
        }

        /** A translation only. */
        public static Xf at(double x, double y, double z) {
            return new Xf(I.r, v(x, y, z));
        }

        /** The child frame placed in this one. */
        public Xf mul(Xf child) {
            double[] m = new double[9];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    m[i * 3 + j] = r[i * 3] * child.r[j] + r[i * 3 + 1] * child.r[3 + j] + r[i * 3 + 2] * child.r[6 + j];
                }
            }
            return new Xf(m, p(child.t));
        }

        /** A direction turned by this frame (no translation). */
        public double[] n(double[] d) {
            return v(r[0] * d[0] + r[1] * d[1] + r[2] * d[2],
                    r[3] * d[0] + r[4] * d[1] + r[5] * d[2],
                    r[6] * d[0] + r[7] * d[1] + r[8] * d[2]);
        }

        /** A point placed by this frame. */
        public double[] p(double[] q) {
            return add(n(q), t);
        }
    }

    /** Baked quads, with the level-of-detail cut and the end of the glowing run. */
    public static final class Part {
        public static final Part EMPTY = new Part(new float[0][], 0, 0);

        /** Per quad: four vertices of x, y, z, u, v, nx, ny, nz. */
        private final float[][] quads;
        private final int mainEnd;
        private final int glowEnd;

        Part(float[][] quads, int mainEnd, int glowEnd) {
            this.quads = quads;
            this.mainEnd = mainEnd;
            this.glowEnd = glowEnd;
        }

        public int quads() {
            return quads.length;
        }

        /** Quads before fineFromHere(), or all of them. */
        public int mainEnd() {
            return mainEnd;
        }

        /** Quads before glowHere(); they are the glowing run. */
        public int glowEnd() {
            return glowEnd;
        }
    }

    /** Builds one part; the quads each call adds depend only on its structural arguments. */
    public static final class Builder {
        private final int atlasW;
        private final int atlasH;
        private final List<float[]> quads = new ArrayList<>();
        private int mainEnd = -1;
        private int glowEnd;

        /** A builder for the 64 by 64 unit-parts atlas. */
        public Builder() {
            this(64, 64);
        }

        public Builder(int atlasW, int atlasH) {
            this.atlasW = atlasW;
            this.atlasH = atlasH;
        }

        /** Everything added from here on is fine detail, drawn only near. */
        public Builder fineFromHere() {
            mainEnd = quads.size();
            return this;
        }

        /** Everything added before this glows. */
        public Builder glowHere() {
            glowEnd = quads.size();
            return this;
        }

        public Part build() {
            return new Part(quads.toArray(new float[0][]), mainEnd < 0 ? quads.size() : mainEnd, glowEnd);
        }

        /** A box of w by h by d pixels in the frame; faces is a 6-bit mask (63 for all). */
        public void box(Mat side, Mat top, Mat bottom, double w, double h, double d, Xf at, int seed,
                        boolean centred, int faces) {
            double x0 = -w / 2, x1 = w / 2, z0 = -d / 2, z1 = d / 2;
            double y0 = centred ? -h / 2 : -h, y1 = centred ? h / 2 : 0;
            double[] a = at.p(v(x0, y0, z0)), b = at.p(v(x1, y0, z0)), c = at.p(v(x1, y1, z0)), e = at.p(v(x0, y1, z0));
            double[] f = at.p(v(x0, y0, z1)), g = at.p(v(x1, y0, z1)), k = at.p(v(x1, y1, z1)), l = at.p(v(x0, y1, z1));
            // Bit 0 is the front (-z), then back, -x, +x, top (-y) and bottom (+y).
            if ((faces & 1) != 0) quad(side, seed, w, h, b, a, e, c);
            if ((faces & 2) != 0) quad(side, seed + 1, w, h, f, g, k, l);
            if ((faces & 4) != 0) quad(side, seed + 2, d, h, a, f, l, e);
            if ((faces & 8) != 0) quad(side, seed + 3, d, h, g, b, c, k);
            if ((faces & 16) != 0) quad(top, seed + 4, w, d, a, b, g, f);
            if ((faces & 32) != 0) quad(bottom, seed + 5, w, d, l, k, c, e);
        }

        /** A tube through the points, one radius per point. */
        public void chain(Mat m, double[][] pts, double[] radii, int seed) {
            chain(m, pts, radii, seed, 0.3, 0.6, false);
        }

        public void chain(Mat m, double[][] pts, double[] radii, int seed, double k1, double k2, boolean loop) {
            tube(m, pts, radii, seed, k1, k2, loop);
        }

        /** One tube segment from a to b. */
        public void segment(Mat m, double[] a, double[] b, double r, int seed, double k1, double k2,
                            boolean capA, boolean capB) {
            tube(m, new double[][] {a, b}, new double[] {r, r}, seed, k1, k2, false);
            double[] axis = sub(b, a);
            if (capA) cap(m, a, mul(axis, -1), r, seed);
            if (capB) cap(m, b, axis, r, seed + 1);
        }

        /** A tapered spike from base along dir; a null tip means no tip card. */
        public void thorn(Mat shaft, @Nullable Mat tip, double[] base, double[] dir, double length,
                          double thickness, int seed, double curl) {
            double[] d = len(dir) < 1e-6 ? v(0, -1, 0) : norm(dir);
            double[] side = perpendicular(d);
            double[][] pts = new double[4][];
            for (int i = 0; i < 4; i++) {
                double s = i / 3.0;
                // The curl bends the spike sideways, more toward its point.
                pts[i] = add(add(base, mul(d, length * s)), mul(side, curl * s * s));
            }
            tube(shaft, pts, new double[] {thickness / 2, thickness / 3, thickness / 6, 0.02}, seed, 0, 0, false);
            if (tip != null) {
                double[] end = pts[3];
                double[] half = mul(side, thickness * 0.6);
                double[] back = add(end, mul(d, -thickness));
                flatQuad(tip, sub(back, half), add(back, half), add(end, half), sub(end, half));
            }
        }

        /** A curved card (leaf, petal, sepal) at a point, pointing out along yaw. */
        public void petal(Mat m, double length, double width, double size3, double pitchBase, double pitchTip,
                          double yaw, double[] at, double roll) {
            petal(m, length, width, size3, pitchBase, pitchTip, yaw, at, roll, Xf.I);
        }

        /** The same, with the point and the card in a frame. */
        public void petal(Mat m, double length, double width, double size3, double pitchBase, double pitchTip,
                          double yaw, double[] at, double roll, Xf frame) {
            double[] out = v(-Math.sin(yaw), 0, -Math.cos(yaw));
            double[] up = v(0, -1, 0);
            double[] across = v(Math.cos(yaw) * Math.cos(roll), -Math.sin(roll), -Math.sin(yaw) * Math.cos(roll));
            // size3 is how far out the card is widest; it bends from the base pitch there to the tip pitch.
            double widest = Math.max(0.1 * length, Math.min(0.9 * length, size3));
            double[] mid = add(at, add(mul(up, Math.cos(pitchBase) * widest), mul(out, Math.sin(pitchBase) * widest)));
            double rest = length - widest;
            double[] end = add(mid, add(mul(up, Math.cos(pitchTip) * rest), mul(out, Math.sin(pitchTip) * rest)));
            double[] b0 = mul(across, width * 0.15), b1 = mul(across, width / 2), b2 = mul(across, width * 0.05);
            double[] p0 = frame.p(sub(at, b0)), p1 = frame.p(add(at, b0)), p2 = frame.p(add(mid, b1));
            double[] p3 = frame.p(sub(mid, b1)), p4 = frame.p(add(end, b2)), p5 = frame.p(sub(end, b2));
            float split = (float) (widest / length);
            addQuad(m, p0, p1, p2, p3, 0, 0, 1, split);
            addQuad(m, p3, p2, p4, p5, 0, split, 1, 1);
        }

        /** A drooping leaf; dead leaves droop further. */
        public void droopLeaf(Mat m, Xf at, double yaw, double length, double width, double size3, boolean dead) {
            petal(m, length, width, size3, dead ? 1.6 : 1.2, dead ? 2.7 : 2.0, yaw, v(0, 0, 0), 0, at);
        }

        /** One quad carrying the whole decal. */
        public void flatQuad(Mat m, double[] a, double[] b, double[] c, double[] d) {
            addQuad(m, a, b, c, d, 0, 0, 1, 1);
        }

        /** An upright card w by h standing on the frame. */
        public void plane(Mat m, double w, double h, Xf at) {
            addQuad(m, at.p(v(-w / 2, 0, 0)), at.p(v(w / 2, 0, 0)), at.p(v(w / 2, -h, 0)), at.p(v(-w / 2, -h, 0)),
                    0, 1, 1, 0);
        }

        /** A closed vine tube through exactly ringPoints of the same arguments. */
        public void strangleBand(Mat m, double cx, double cz, double ax, double az, double y, double tubeR, int n,
                                 double tilt, double tiltDir, int seed, int thorns, Mat thornShaft, Mat thornTip) {
            double[][] ring = ringPoints(cx, cz, ax, az, y, n, tilt, tiltDir, seed);
            double[] radii = new double[ring.length];
            java.util.Arrays.fill(radii, tubeR);
            tube(m, ring, radii, seed, 0.3, 0.6, true);
            for (int i = 0; i < thorns; i++) {
                double[] at = ring[i * ring.length / thorns];
                double[] outward = sub(at, v(cx, at[1], cz));
                thorn(thornShaft, thornTip, at, len(outward) < 1e-6 ? v(1, 0, 0) : outward, tubeR * 4, tubeR,
                        seed + i, 0);
            }
        }

        /** Points of a tilted, seed-jittered ring. */
        public static double[][] ringPoints(double cx, double cz, double ax, double az, double y, int n,
                                            double tilt, double tiltDir, int seed) {
            double[][] ring = new double[n][];
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2 * i / n + (h01(seed, i, 1) - 0.5) * Math.PI / n * 0.5;
                double j = 1 + (h01(seed, i, 2) - 0.5) * 0.15;
                ring[i] = v(cx + ax * j * Math.cos(a), y + tilt * Math.cos(a - tiltDir), cz + az * j * Math.sin(a));
            }
            return ring;
        }

        /** n + 1 points spiralling from y0 to y1, at the radius radiusAt(t) for t from 0 to 1. */
        public static double[][] helix(double cx, double cz, double y0, double y1, double turns, int n, double a0,
                                       double k, int seed, DoubleUnaryOperator radiusAt) {
            double[][] pts = new double[n + 1][];
            for (int i = 0; i <= n; i++) {
                double s = (double) i / n;
                double a = a0 + turns * Math.PI * 2 * s + k * (h01(seed, i, 3) - 0.5) * 0.5;
                double r = radiusAt.applyAsDouble(s) * (1 + k * 0.1 * (h01(seed, i, 4) - 0.5));
                pts[i] = v(cx + r * Math.cos(a), y0 + (y1 - y0) * s, cz + r * Math.sin(a));
            }
            return pts;
        }

        /** A vine tube winding round the axis from one point to another. */
        public void helixRound(Mat m, double[] from, double[] to, double coilRadius, double turns, int points,
                               double tubeRadius, double phase, int seed) {
            double[] axis = sub(to, from);
            double[] u = perpendicular(len(axis) < 1e-6 ? v(0, 1, 0) : norm(axis));
            double[] w = cross(len(axis) < 1e-6 ? v(0, 1, 0) : norm(axis), u);
            double[][] pts = new double[points][];
            double[] radii = new double[points];
            for (int i = 0; i < points; i++) {
                double s = points == 1 ? 0 : (double) i / (points - 1);
                double a = phase + turns * Math.PI * 2 * s;
                pts[i] = add(add(from, mul(axis, s)), add(mul(u, Math.cos(a) * coilRadius), mul(w, Math.sin(a) * coilRadius)));
                radii[i] = tubeRadius;
            }
            tube(m, pts, radii, seed, 0.3, 0.6, false);
        }

        /** A hanging strand from each top, with seeded lengths between the two; down is the frame's +y. */
        public void strandsFrom(Mat m, double[][] tops, double len1, double len2, int seed, Xf frame) {
            for (int i = 0; i < tops.length; i++) {
                hangingStrand(m, tops[i], len1 + (len2 - len1) * h01(seed, i, 5), 0.25, seed * 31 + i, frame);
            }
        }

        /** One wavy hanging strand. */
        public void hangingStrand(Mat m, double[] top, double length, double radius, int seed, Xf frame) {
            double[][] pts = new double[4][];
            double[] radii = new double[4];
            for (int i = 0; i < 4; i++) {
                double s = i / 3.0;
                // Down is the frame's +y; the strand sways a little sideways as it hangs.
                double sway = (h01(seed, i, 6) - 0.5) * length * 0.25 * s;
                double swayZ = (h01(seed, i, 7) - 0.5) * length * 0.25 * s;
                pts[i] = frame.p(add(top, v(sway, length * s, swayZ)));
                radii[i] = radius * (1 - 0.6 * s);
            }
            tube(m, pts, radii, seed, 0.3, 0.6, false);
        }

        /** Root toes splayed at a foot. */
        public void rootToes(Mat m, Xf at, int n, double length, double width, double curve, int seed, double yaw) {
            for (int i = 0; i < n; i++) {
                double a = yaw + (i - (n - 1) / 2.0) * 0.9 + (h01(seed, i, 8) - 0.5) * 0.3;
                double[] out = v(-Math.sin(a), 0, -Math.cos(a));
                // Each toe reaches out from the foot and bends down to the ground by the curve.
                double[] mid = add(mul(out, length * 0.5), v(0, curve * 0.25, 0));
                double[] end = add(mul(out, length), v(0, curve, 0));
                tube(m, new double[][] {at.p(v(0, 0, 0)), at.p(mid), at.p(end)},
                        new double[] {width / 2, width / 3, width / 8}, seed + i, 0, 0, false);
            }
        }

        /** A tube of four sides through the points; k1 roughens the radius by seed, k2 twists the sides. */
        private void tube(Mat m, double[][] pts, double[] radii, int seed, double k1, double k2, boolean loop) {
            int rings = pts.length;
            double[][][] ring = new double[rings][][];
            for (int i = 0; i < rings; i++) {
                double[] ahead = pts[Math.min(i + 1, rings - 1)], behind = pts[Math.max(i - 1, 0)];
                if (loop) {
                    ahead = pts[(i + 1) % rings];
                    behind = pts[(i + rings - 1) % rings];
                }
                double[] dir = sub(ahead, behind);
                dir = len(dir) < 1e-6 ? v(0, -1, 0) : norm(dir);
                double[] u = perpendicular(dir), w = cross(dir, u);
                double r = radii[i] * (1 + k1 * (h01(seed, i, 9) - 0.5) * 0.5);
                double turn = k2 * 0.3 * i;
                ring[i] = new double[SIDES][];
                for (int s = 0; s < SIDES; s++) {
                    double a = Math.PI * 2 * s / SIDES + turn;
                    ring[i][s] = add(pts[i], add(mul(u, Math.cos(a) * r), mul(w, Math.sin(a) * r)));
                }
            }
            int segments = loop ? rings : rings - 1;
            for (int i = 0; i < segments; i++) {
                double[][] p = ring[i], q = ring[(i + 1) % rings];
                double along = len(sub(pts[(i + 1) % rings], pts[i]));
                for (int s = 0; s < SIDES; s++) {
                    int s1 = (s + 1) % SIDES;
                    double around = Math.PI * 2 * Math.max(radii[i], 0.05) / SIDES;
                    quad(m, seed + i * SIDES + s, around, along, p[s], p[s1], q[s1], q[s]);
                }
            }
        }

        /** A square lid over a tube's end. */
        private void cap(Mat m, double[] at, double[] axis, double r, int seed) {
            double[] dir = len(axis) < 1e-6 ? v(0, -1, 0) : norm(axis);
            double[] u = mul(perpendicular(dir), r), w = mul(cross(dir, perpendicular(dir)), r);
            quad(m, seed, 2 * r, 2 * r, sub(sub(at, u), w), sub(add(at, u), w), add(add(at, u), w), add(sub(at, u), w));
        }

        /** A quad whose material is mapped whole (a decal) or sampled at a texel a pixel, offset by seed. */
        private void quad(Mat m, int seed, double width, double height, double[] a, double[] b, double[] c, double[] d) {
            if (m.decal()) {
                addQuad(m, a, b, c, d, 0, 0, 1, 1);
                return;
            }
            double du = Math.min(1, width / Math.max(1, m.w())), dv = Math.min(1, height / Math.max(1, m.h()));
            double u0 = h01(seed, 10) * (1 - du), v0 = h01(seed, 11) * (1 - dv);
            addQuad(m, a, b, c, d, (float) u0, (float) v0, (float) (u0 + du), (float) (v0 + dv));
        }

        /** Adds one quad; u and v are fractions of the material's rectangle. */
        private void addQuad(Mat m, double[] a, double[] b, double[] c, double[] d, float u0, float v0, float u1, float v1) {
            double[] normal = cross(sub(b, a), sub(d, a));
            if (len(normal) < 1e-9) normal = cross(sub(c, b), sub(d, b));
            // A degenerate quad keeps its place so the count stays structural.
            normal = len(normal) < 1e-9 ? v(0, -1, 0) : norm(normal);
            float[] q = new float[32];
            double[][] corners = {a, b, c, d};
            float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
            for (int i = 0; i < 4; i++) {
                int o = i * 8;
                q[o] = (float) corners[i][0];
                q[o + 1] = (float) corners[i][1];
                q[o + 2] = (float) corners[i][2];
                q[o + 3] = (m.u() + uv[i][0] * m.w()) / atlasW;
                q[o + 4] = (m.v() + uv[i][1] * m.h()) / atlasH;
                q[o + 5] = (float) normal[0];
                q[o + 6] = (float) normal[1];
                q[o + 7] = (float) normal[2];
            }
            quads.add(q);
        }
    }

    private static final int SIDES = 4;

    /** A unit vector at a right angle to the unit vector d. */
    private static double[] perpendicular(double[] d) {
        double[] other = Math.abs(d[1]) < 0.9 ? v(0, 1, 0) : v(1, 0, 0);
        return norm(cross(d, other));
    }

    /** Draws quads [from, to) of a, each vertex blended toward the same vertex of b by t; positions are in pixels. */
    private static void emitRange(PoseStack.Pose pose, VertexConsumer out, Part a, Part b, float t, int from, int to,
                                  int color, int light, int overlay) {
        for (int i = Math.max(0, from); i < to; i++) {
            float[] p = a.quads[i], q = b.quads[i];
            for (int k = 0; k < 4; k++) {
                int o = k * 8;
                out.addVertex(pose, lerp(p[o], q[o], t) / 16f, lerp(p[o + 1], q[o + 1], t) / 16f, lerp(p[o + 2], q[o + 2], t) / 16f)
                        .setColor(color).setUv(p[o + 3], p[o + 4]).setOverlay(overlay).setLight(light)
                        .setNormal(pose, lerp(p[o + 5], q[o + 5], t), lerp(p[o + 6], q[o + 6], t), lerp(p[o + 7], q[o + 7], t));
            }
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Draws every quad in one colour. */
    public static void emit(PoseStack.Pose pose, VertexConsumer out, Part part, int color, int light, int overlay) {
        emitRange(pose, out, part, part, 0, 0, part.quads(), color, light, overlay);
    }

    /** Draws quads [from, to) in white. */
    public static void emit(PoseStack.Pose pose, VertexConsumer out, Part part, int from, int to, int light,
                            int overlay) {
        emitRange(pose, out, part, part, 0, from, to, 0xFFFFFFFF, light, overlay);
    }

    /** Draws the shared quads of two parts, their vertices blended by t. */
    public static void emitBlend(PoseStack.Pose pose, VertexConsumer out, Part a, Part b, float t, int color,
                                 int light, int overlay) {
        emitRange(pose, out, a, b, t, 0, Math.min(a.quads(), b.quads()), color, light, overlay);
    }

    /** The same, for the first count quads only. */
    public static void emitBlend(PoseStack.Pose pose, VertexConsumer out, Part a, Part b, float t, int count,
                                 int color, int light, int overlay) {
        emitRange(pose, out, a, b, t, 0, count, color, light, overlay);
    }

    /** A rotation about X, then Y, then Z (applied as Z * Y * X). */
    public static Xf rotZYX(double ax, double ay, double az) {
        double cx = Math.cos(ax), sx = Math.sin(ax);
        double cy = Math.cos(ay), sy = Math.sin(ay);
        double cz = Math.cos(az), sz = Math.sin(az);
        return new Xf(new double[] {
                cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
                sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
                -sy, cy * sx, cy * cx}, v(0, 0, 0));
    }

    /** A deterministic hash of the whole key into [0, 1). */
    public static double h01(int... key) {
        long h = 0x9E3779B97F4A7C15L;
        for (int k : key) {
            h ^= k;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 31;
        }
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1.0p-53;
    }

    public static double[] v(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    public static double[] add(double[] a, double[] b) {
        return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
    }

    public static double[] sub(double[] a, double[] b) {
        return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    public static double[] mul(double[] a, double s) {
        return v(a[0] * s, a[1] * s, a[2] * s);
    }

    public static double len(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    public static double[] norm(double[] a) {
        return mul(a, 1.0 / len(a));
    }

    public static double[] cross(double[] a, double[] b) {
        return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }
}
