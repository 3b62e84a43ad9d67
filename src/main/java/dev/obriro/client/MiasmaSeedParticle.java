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
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public ParticleRenderType getRenderType() {
        throw new UnsupportedOperationException("not written yet");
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
