// Stands in for the host's BrightnessCombiner.
package net.minecraft.client.renderer.blockentity;

import it.unimi.dsi.fastutil.ints.Int2IntFunction;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A double block is lit by the brighter of its halves; a single one keeps the light it is given. */
public class BrightnessCombiner<S extends BlockEntity> implements DoubleBlockCombiner.Combiner<S, Int2IntFunction> {
    @Override
    public Int2IntFunction acceptDouble(S first, S second) {
        return light -> {
            int a = LevelRenderer.getLightColor(first.getLevel(), first.getBlockPos());
            int b = LevelRenderer.getLightColor(second.getLevel(), second.getBlockPos());
            return LightTexture.pack(Math.max(LightTexture.block(a), LightTexture.block(b)),
                    Math.max(LightTexture.sky(a), LightTexture.sky(b)));
        };
    }

    @Override
    public Int2IntFunction acceptSingle(S single) {
        return light -> light;
    }

    @Override
    public Int2IntFunction acceptNone() {
        return light -> light;
    }
}
