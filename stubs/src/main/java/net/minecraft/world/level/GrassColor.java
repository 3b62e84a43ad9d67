// Stands in for the host's GrassColor.
package net.minecraft.world.level;

public final class GrassColor {
    // Grass tint where no biome colours it.
    private static final int DEFAULT_COLOR = 0x48B518;

    private GrassColor() {
    }

    public static int getDefaultColor() {
        return DEFAULT_COLOR;
    }
}
