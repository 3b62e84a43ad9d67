// Stands in for the host's BiomeColors.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GrassColor;

public class BiomeColors {
    /** The grass colour blended over the biomes around a position; the levels here keep no biomes, so it is the default grass colour. */
    public static int getAverageGrassColor(BlockGetter level, BlockPos pos) {
        return GrassColor.getDefaultColor();
    }
}
