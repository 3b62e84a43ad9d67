package dev.obriro.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A thorn sliver: an elongated quad that keeps its world direction of travel and
 * turns about that axis to face the camera, shrinking away at the end of its life.
 */
public final class ThornParticle extends TextureSheetParticle {

    static final float FRICTION = 0.76f;
    static final float GRAVITY = 0.45f;
    /** Ticks over which the sliver shrinks to a pinch at the end of its life. */
    static final int SHRINK = 4;

    private final float dirX;
    private final float dirY;
    private final float dirZ;
    private final float length;
    private final float width;

    ThornParticle(ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        pickSprite(sprites);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Without any velocity the sliver still needs a real axis; point it up.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-4) {
            this.dirX = 0.0f;
            this.dirY = 1.0f;
            this.dirZ = 0.0f;
        } else {
            this.dirX = (float) (dx / len);
            this.dirY = (float) (dy / len);
            this.dirZ = (float) (dz / len);
        }
        // nextInt(8) yields 0 to 7, so lifetimes run from 14 to 21 ticks.
        this.lifetime = 14 + this.random.nextInt(8); // 0.7-1.05 s in flight
        this.friction = FRICTION;
        this.gravity = GRAVITY;
        this.hasPhysics = true;
        // Length is 0.30 to 0.55 blocks and the width is always 31% of it, e.g. a length of 0.40
        // gives a width of 0.124.
        this.length = 0.30f + this.random.nextFloat() * 0.25f;
        this.width = this.length * 0.31f;
        // All three channels get one shade between 0.8 and 1.0, so the tint stays a neutral grey.
        float shade = 0.8f + this.random.nextFloat() * 0.2f;
        this.setColor(shade, shade, shade);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partialTicks) {
        Vec3 eye = camera.getPosition();
        // This is the interpolated position relative to the camera, and every vertex below is
        // emitted in this camera-relative space.
        float px = (float) (Mth.lerp(partialTicks, this.xo, this.x) - eye.x());
        float py = (float) (Mth.lerp(partialTicks, this.yo, this.y) - eye.y());
        float pz = (float) (Mth.lerp(partialTicks, this.zo, this.z) - eye.z());

        // Side axis: the flight line cross the view line, so the quad faces the
        // camera while keeping its world pointing direction.
        float sx = this.dirY * pz - this.dirZ * py;
        float sy = this.dirZ * px - this.dirX * pz;
        float sz = this.dirX * py - this.dirY * px;
        // slen is |p| times the sine of the angle between the flight and view lines, so it is not
        // 1; it is divided out below.
        float slen = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        if (slen < 1.0e-5f) {
            // Heading straight at the camera: fall back to +X as the side axis.
            sx = 1.0f;
            sy = 0.0f;
            sz = 0.0f;
            slen = 1.0f;
        }

        // The sliver stays full size until the last SHRINK ticks, then shrinks linearly to zero.
        // For example, lifetime 20, age 18 and partialTicks 0.5 give (20 - 18 - 0.5) / 4 = 0.375.
        float shrink = Mth.clamp((this.lifetime - this.age - partialTicks) / (float) SHRINK, 0.0f, 1.0f);
        float half = this.length * 0.5f * shrink;
        // Dividing by slen normalises the side axis and scales it to half the shrunk width in one
        // step.
        float w = this.width * 0.5f * shrink / slen;
        sx *= w;
        sy *= w;
        sz *= w;
        float fx = px + this.dirX * half;
        float fy = py + this.dirY * half;
        float fz = pz + this.dirZ * half;
        float bx = px - this.dirX * half;
        float by = py - this.dirY * half;
        float bz = pz - this.dirZ * half;

        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        int light = this.getLightColor(partialTicks);
        // The front end, ahead along the flight direction, takes v0 and the back end takes v1, so
        // the sprite's top points the way the sliver travels.
        vertex(out, fx - sx, fy - sy, fz - sz, u0, v0, light);
        vertex(out, fx + sx, fy + sy, fz + sz, u1, v0, light);
        vertex(out, bx + sx, by + sy, bz + sz, u1, v1, light);
        vertex(out, bx - sx, by - sy, bz - sz, u0, v1, light);
        // Back face wound the other way, so the sliver reads from either side.
        vertex(out, bx - sx, by - sy, bz - sz, u0, v1, light);
        vertex(out, bx + sx, by + sy, bz + sz, u1, v1, light);
        vertex(out, fx + sx, fy + sy, fz + sz, u1, v0, light);
        vertex(out, fx - sx, fy - sy, fz - sz, u0, v0, light);
    }

    private void vertex(VertexConsumer out, float x, float y, float z, float u, float v, int light) {
        out.addVertex(x, y, z)
                .setUv(u, v)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
    }

    /** Creates thorn particles from the registered sprite set. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            // Velocity is passed straight through; it sets both the motion and the sliver's
            // pointing axis.
            return new ThornParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
