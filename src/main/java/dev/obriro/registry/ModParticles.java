/*
 * Creates two simple particle types inside the particle registry callback and registers each under
 * the mod's id. Their static fields are assigned only there, so they read null before that event.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Particle types. The fields stay null until the particle registry event runs. */
public final class ModParticles {

    public static SimpleParticleType MIASMA_SEED;
    public static SimpleParticleType THORN;

    private ModParticles() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.PARTICLE_TYPE, helper -> {
            // False means these particles do not override the client's particle limiter; the same
            // holds for THORN below.
            MIASMA_SEED = new SimpleParticleType(false);
            helper.register(ObriRoMod.id("miasma_seed"), MIASMA_SEED);
            THORN = new SimpleParticleType(false);
            helper.register(ObriRoMod.id("thorn"), THORN);
        });
    }
}
