// Stands in for the host's TickRateManager.
package net.minecraft.world;

/** How many ticks a second the level runs, and whether it is frozen. */
public class TickRateManager {
    public static final float MIN_TICKRATE = 1.0f;
    private float tickrate = 20.0f;
    private boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = Math.max(tickrate, MIN_TICKRATE);
    }

    public long millisecondsPerTick() {
        return (long) (1000.0f / tickrate);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
