/*
 * Plain block with no state or behaviour beyond its codec; its light, shape and sound come from
 * the properties passed to its constructor.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A small attached light pod. */
public class LightPodBlock extends Block {

    public static final MapCodec<LightPodBlock> CODEC = simpleCodec(LightPodBlock::new);

    public LightPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
