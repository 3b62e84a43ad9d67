// Stands in for the host's LevelRenderer.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public class LevelRenderer {
    /** The packed light at a position: block light spread one step from its neighbours, and full sky where the sky is seen. */
    public static int getLightColor(LevelReader level, BlockPos pos) {
        int block = level.getLightEmission(pos);
        for (Direction direction : Direction.values()) {
            block = Math.max(block, level.getLightEmission(pos.relative(direction)) - 1);
        }
        int sky = level instanceof Level world && world.canSeeSky(pos) ? 15 : 0;
        return LightTexture.pack(block, sky);
    }
}
