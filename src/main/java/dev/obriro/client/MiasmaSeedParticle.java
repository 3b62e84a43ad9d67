package dev.obriro.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A miasma seed drifting in the air. */
public final class MiasmaSeedParticle extends TextureSheetParticle {
    MiasmaSeedParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                       SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz);
        pickSprite(sprites);
        // A seed drifts slowly on the air it was given, rising a little, and fades out over 2 to 3 s.
        this.xd = dx * 0.2 + (random.nextFloat() - 0.5f) * 0.01;
        this.yd = dy * 0.2 + 0.004;
        this.zd = dz * 0.2 + (random.nextFloat() - 0.5f) * 0.01;
        this.gravity = -0.002f;
        this.friction = 0.96f;
        this.lifetime = 40 + random.nextInt(20);
        this.quadSize *= 0.6f;
        float shade = 0.55f + random.nextFloat() * 0.2f;
        setColor(shade * 0.8f, shade, shade * 0.6f);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            return new MiasmaSeedParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
