// Stands in for the host's ModelPart.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A posed part: its own cubes plus named children, drawn through the pose stack. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0f, yScale = 1.0f, zScale = 1.0f;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = yScale = zScale = 1.0f;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /** This part and every part below it. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void offsetPos(Vector3f by) {
        x += by.x();
        y += by.y();
        z += by.z();
    }

    public void offsetRotation(Vector3f by) {
        xRot += by.x();
        yRot += by.y();
        zRot += by.z();
    }

    public void offsetScale(Vector3f by) {
        xScale += by.x();
        yScale += by.y();
        zScale += by.z();
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), out, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0.0f || yRot != 0.0f || zRot != 0.0f) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0f || yScale != 1.0f || zScale != 1.0f) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    /** A box of six textured faces, in model pixels. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final Polygon[] polygons;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + width;
            maxY = y + height;
            maxZ = z + depth;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8), c = new Vertex(x1, y1, z0, 8, 8),
                    d = new Vertex(x0, y1, z0, 8, 0), e = new Vertex(x0, y0, z1, 0, 0), f = new Vertex(x1, y0, z1, 0, 8),
                    g = new Vertex(x1, y1, z1, 8, 8), h = new Vertex(x0, y1, z1, 8, 0);
            float u0 = texU, u1 = texU + depth, u2 = texU + depth + width, u3 = u2 + width, u4 = u2 + depth,
                    u5 = u4 + width, v0 = texV, v1 = texV + depth, v2 = v1 + height;
            // All six faces are always built here, unlike the host's cube, which takes a set of
            // visible faces and builds only those.
            polygons = new Polygon[] {
                    new Polygon(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, 0, -1, 0),
                    new Polygon(new Vertex[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, 0, 1, 0),
                    new Polygon(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, -1, 0, 0),
                    new Polygon(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, 0, 0, -1),
                    new Polygon(new Vertex[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, 1, 0, 0),
                    new Polygon(new Vertex[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, 0, 0, 1)};
        }

        public void compile(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f normal = new Vector3f();
            Vector4f at = new Vector4f();
            for (Polygon polygon : polygons) {
                pose.transformNormal(polygon.normal.x, polygon.normal.y, polygon.normal.z, normal);
                for (Vertex vertex : polygon.vertices) {
                    matrix.transform(vertex.x / 16.0f, vertex.y / 16.0f, vertex.z / 16.0f, 1.0f, at);
                    out.addVertex(at.x, at.y, at.z, color, vertex.u, vertex.v, overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }

    record Vertex(float x, float y, float z, float u, float v) {
        Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }

    static final class Polygon {
        final Vertex[] vertices;
        final Vector3f normal;

        Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, float nx, float ny, float nz) {
            this.vertices = new Vertex[] {
                    vertices[0].remap(u1 / texWidth, v0 / texHeight),
                    vertices[1].remap(u0 / texWidth, v0 / texHeight),
                    vertices[2].remap(u0 / texWidth, v1 / texHeight),
                    vertices[3].remap(u1 / texWidth, v1 / texHeight)};
            if (mirror) {
                for (int i = 0; i < 2; i++) {
                    Vertex t = this.vertices[i];
                    this.vertices[i] = this.vertices[3 - i];
                    this.vertices[3 - i] = t;
                }
            }
            this.normal = new Vector3f(mirror ? -nx : nx, ny, nz);
        }
    }
}
