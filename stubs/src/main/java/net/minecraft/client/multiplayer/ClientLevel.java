// Stands in for the host's ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.Level;

/** The client's view of a level. */
public class ClientLevel extends Level {
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel() {
        super();
    }

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minBuildHeight, int height) {
        super(dimension, true, registryAccess, minBuildHeight, height);
    }

    /** The tick rate the server last announced. */
    public TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
