// Stands in for the host's LevelEvent.
package net.minecraft.world.level.block;

// Ids of the level events a level broadcasts (sounds and particles on the client).
public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
