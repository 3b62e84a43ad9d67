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
    public static final Function<ResourceLocation, RenderType> GLOW_TYPE = texture -> {
        throw new UnsupportedOperationException("not written yet");
    };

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
            throw new UnsupportedOperationException("not written yet");
        }

        /** A tube through the points, one radius per point. */
        public void chain(Mat m, double[][] pts, double[] radii, int seed) {
            throw new UnsupportedOperationException("not written yet");
        }

        public void chain(Mat m, double[][] pts, double[] radii, int seed, double k1, double k2, boolean loop) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** One tube segment from a to b. */
        public void segment(Mat m, double[] a, double[] b, double r, int seed, double k1, double k2,
                            boolean capA, boolean capB) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A tapered spike from base along dir; a null tip means no tip card. */
        public void thorn(Mat shaft, @Nullable Mat tip, double[] base, double[] dir, double length,
                          double thickness, int seed, double curl) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A curved card (leaf, petal, sepal) at a point, pointing out along yaw. */
        public void petal(Mat m, double length, double width, double size3, double pitchBase, double pitchTip,
                          double yaw, double[] at, double roll) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** The same, with the point and the card in a frame. */
        public void petal(Mat m, double length, double width, double size3, double pitchBase, double pitchTip,
                          double yaw, double[] at, double roll, Xf frame) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A drooping leaf; dead leaves droop further. */
        public void droopLeaf(Mat m, Xf at, double yaw, double length, double width, double size3, boolean dead) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** One quad carrying the whole decal. */
        public void flatQuad(Mat m, double[] a, double[] b, double[] c, double[] d) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** An upright card w by h standing on the frame. */
        public void plane(Mat m, double w, double h, Xf at) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A closed vine tube through exactly ringPoints of the same arguments. */
        public void strangleBand(Mat m, double cx, double cz, double ax, double az, double y, double tubeR, int n,
                                 double tilt, double tiltDir, int seed, int thorns, Mat thornShaft, Mat thornTip) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Points of a tilted, seed-jittered ring. */
        public static double[][] ringPoints(double cx, double cz, double ax, double az, double y, int n,
                                            double tilt, double tiltDir, int seed) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** n + 1 points spiralling from y0 to y1, at the radius radiusAt(t) for t from 0 to 1. */
        public static double[][] helix(double cx, double cz, double y0, double y1, double turns, int n, double a0,
                                       double k, int seed, DoubleUnaryOperator radiusAt) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A vine tube winding round the axis from one point to another. */
        public void helixRound(Mat m, double[] from, double[] to, double coilRadius, double turns, int points,
                               double tubeRadius, double phase, int seed) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** A hanging strand from each top, with seeded lengths between the two; down is the frame's +y. */
        public void strandsFrom(Mat m, double[][] tops, double len1, double len2, int seed, Xf frame) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** One wavy hanging strand. */
        public void hangingStrand(Mat m, double[] top, double length, double radius, int seed, Xf frame) {
            throw new UnsupportedOperationException("not written yet");
        }

        /** Root toes splayed at a foot. */
        public void rootToes(Mat m, Xf at, int n, double length, double width, double curve, int seed, double yaw) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** Draws every quad in one colour. */
    public static void emit(PoseStack.Pose pose, VertexConsumer out, Part part, int color, int light, int overlay) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Draws quads [from, to) in white. */
    public static void emit(PoseStack.Pose pose, VertexConsumer out, Part part, int from, int to, int light,
                            int overlay) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Draws the shared quads of two parts, their vertices blended by t. */
    public static void emitBlend(PoseStack.Pose pose, VertexConsumer out, Part a, Part b, float t, int color,
                                 int light, int overlay) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The same, for the first count quads only. */
    public static void emitBlend(PoseStack.Pose pose, VertexConsumer out, Part a, Part b, float t, int count,
                                 int color, int light, int overlay) {
        throw new UnsupportedOperationException("not written yet");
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
