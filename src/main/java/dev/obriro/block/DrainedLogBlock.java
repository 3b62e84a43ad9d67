/*
 * Rotated pillar log with the usual axis state; it adds only a codec, so orientation on placement
 * comes from RotatedPillarBlock.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A log the colony has drained. */
public class DrainedLogBlock extends RotatedPillarBlock {

    public static final MapCodec<DrainedLogBlock> CODEC = simpleCodec(DrainedLogBlock::new);

    public DrainedLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends RotatedPillarBlock> codec() {
        return CODEC;
    }
}
