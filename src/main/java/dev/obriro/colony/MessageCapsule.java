package dev.obriro.colony;

import dev.obriro.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The message capsule: where it strikes, and its crash. */
public final class MessageCapsule {
    private MessageCapsule() {}

    /** Where a capsule strikes, where its flight starts, its heading and its scorch streak length. */
    public record Spot(BlockPos ground, Vec3 start, Direction heading, int streak) {
    }

    /** Places the capsule block at the strike point and scorches a streak behind it. */
    public static void crash(ServerLevel level, BlockPos ground, Direction heading, int streak, RandomSource random) {
        BlockPos strike = ground.above();
        level.setBlock(strike, ModBlocks.MESSAGE_CAPSULE.defaultBlockState(), 3);
        level.playSound(null, strike, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.0F, 1.2F);
        // The streak runs back along the flight: the top block is scorched, and now and then it burns.
        Direction back = heading.getOpposite();
        for (int step = 1; step <= streak; step++) {
            BlockPos cell = ground.relative(back, step);
            BlockState top = level.getBlockState(cell);
            if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.DIRT)) {
                level.setBlock(cell, Blocks.COARSE_DIRT.defaultBlockState(), 3);
            }
            BlockPos above = cell.above();
            if (random.nextInt(3) == 0 && level.getBlockState(above).isAir() && !level.getBlockState(cell).isAir()) {
                level.setBlock(above, Blocks.FIRE.defaultBlockState(), 3);
            }
        }
    }
}
