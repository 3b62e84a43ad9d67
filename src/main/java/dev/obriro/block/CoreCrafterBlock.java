/*
 * Block that puts a CoreCrafterBlockEntity at its position and draws as an ordinary block model.
 * It has no state properties and does not override getTicker, so the block entity's work runs only
 * when other code calls it.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.CoreCrafterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The Grafting Root: the colony's crafter beside the Core. */
public class CoreCrafterBlock extends BaseEntityBlock {

    public static final MapCodec<CoreCrafterBlock> CODEC = simpleCodec(CoreCrafterBlock::new);

    public CoreCrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Overridden because BaseEntityBlock otherwise renders invisible; MODEL makes the block's own
     * model draw.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed Grafting Root gets a fresh CoreCrafterBlockEntity holding that position and
        // state.
        return new CoreCrafterBlockEntity(pos, state);
    }
}
