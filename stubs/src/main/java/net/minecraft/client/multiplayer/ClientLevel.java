// Stands in for the host's ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's view of a level. */
public class ClientLevel extends Level {
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel() {
        super();
    }

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minBuildHeight, int height) {
        super(dimension, true, registryAccess, minBuildHeight, height);
    }

    // The server level this client shows: in the same process its chunks and entities are what the client sees.
    private Level shown;

    /**
     * Not in Minecraft: once a level is shown, chunk, entity and game-time lookups go to it
     * instead of this level.
     */
    public void show(Level level) {
        shown = level;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return shown == null ? super.getChunk(chunkX, chunkZ) : shown.getChunk(chunkX, chunkZ);
    }

    @Override
    public Entity getEntity(int id) {
        return shown == null ? super.getEntity(id) : shown.getEntity(id);
    }

    @Override
    public List<Entity> allEntities() {
        return shown == null ? super.allEntities() : shown.allEntities();
    }

    @Override
    public long getGameTime() {
        return shown == null ? super.getGameTime() : shown.getGameTime();
    }

    // The client's particles and sounds go to its particle engine and sound manager.
    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double dx, double dy, double dz) {
        // Minecraft sends particles through the level renderer, which may drop them by the
        // particle setting or camera distance; this stub hands every one straight to the particle
        // engine.
        net.minecraft.client.Minecraft.getInstance().particleEngine.createParticle(
                (net.minecraft.core.particles.ParticleType<net.minecraft.core.particles.ParticleOptions>) particle.getType(),
                particle, this, x, y, z, dx, dy, dz);
    }

    @Override
    public void playLocalSound(double atX, double atY, double atZ, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float loud, float tone, boolean distanceDelay) {
        // distanceDelay is ignored in this stub; Minecraft delays the sound by the camera's
        // distance when it is set.
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                new net.minecraft.client.resources.sounds.AbstractSoundInstance(sound, source, random) {
                    {
                        x = atX;
                        y = atY;
                        z = atZ;
                        volume = loud;
                        pitch = tone;
                    }
                });
    }

    /** The tick rate the server last announced. */
    public TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
