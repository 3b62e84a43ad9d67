// Stands in for the host's SingleQuadParticle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one square facing the camera. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partialTicks) {
        Vec3 eye = camera.getPosition();
        // Minecraft also turns the square about its facing axis by roll, interpolated from oRoll;
        // this stub ignores roll and uses the camera rotation alone.
        renderRotatedQuad(out, camera.rotation(), (float) (xo + (x - xo) * partialTicks - eye.x),
                (float) (yo + (y - yo) * partialTicks - eye.y), (float) (zo + (z - zo) * partialTicks - eye.z),
                partialTicks);
    }

    /** Writes the four corners of the square at the given camera-relative centre. */
    protected void renderRotatedQuad(VertexConsumer out, Quaternionf rotation, float cx, float cy, float cz,
                                     float partialTicks) {
        float size = getQuadSize(partialTicks);
        int light = getLightColor(partialTicks);
        float[][] corners = {{1, -1, getU1(), getV1()}, {1, 1, getU1(), getV0()}, {-1, 1, getU0(), getV0()},
                {-1, -1, getU0(), getV1()}};
        for (float[] c : corners) {
            Vector3f at = new Vector3f(c[0], c[1], 0.0f).rotate(rotation).mul(size).add(cx, cy, cz);
            out.addVertex(at.x, at.y, at.z).setUv(c[2], c[3]).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
