/*
 * Chest block whose placed entities are InfestedChestBlockEntity instances. Opening, double-chest
 * pairing and shape all come from ChestBlock unchanged.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A chest the colony grew; it joins the colony's storage. */
public class InfestedChestBlock extends ChestBlock {

    public static final MapCodec<InfestedChestBlock> CODEC = simpleCodec(InfestedChestBlock::new);

    public InfestedChestBlock(BlockBehaviour.Properties properties) {
        // ChestBlock takes a supplier of its block entity type, so ModBlockEntities.INFESTED_CHEST
        // is read only when the type is asked for, not when this block is built.
        super(properties, () -> ModBlockEntities.INFESTED_CHEST);
    }

    @Override
    public MapCodec<? extends ChestBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Overrides ChestBlock's factory so each placed chest gets an InfestedChestBlockEntity.
        return new InfestedChestBlockEntity(pos, state);
    }
}
