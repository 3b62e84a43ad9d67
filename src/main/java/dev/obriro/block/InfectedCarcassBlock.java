package dev.obriro.block;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.InfectedCarcassEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The block form of an infected carcass, kept for older saves.
 *
 * On its next random tick each one is replaced by an {@link InfectedCarcassEntity} cocoon.
 */
public final class InfectedCarcassBlock extends Block {

    public InfectedCarcassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Always ticks, so every leftover block gets converted. */
    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Ticks whatever the state, so every leftover block in a randomly ticked chunk is
        // eventually converted.
        return true;
    }

    /**
     * Removes the block and puts a cocoon in its place, unless one already stands there.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Wait until the chunk's entities are loaded, so an existing cocoon can be found.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(pos))) return;
        // The block is always removed; a cocoon is added only when none already stands on this
        // position.
        level.removeBlock(pos, false);
        // The box is the single block cell, and the filter also needs the cocoon's block position
        // to equal pos, so a neighbour's cocoon that merely overlaps does not count.
        if (level.getEntitiesOfClass(InfectedCarcassEntity.class, new AABB(pos),
                cocoon -> cocoon.blockPosition().equals(pos)).isEmpty()) {
            level.addFreshEntity(InfectedCarcassEntity.ofOldBlock(level, pos, "", null));
        }
        ObriRoMod.LOGGER.info("An Infected Carcass block at {} (an older save's) is now a cocoon", pos.toShortString());
    }
}
