package dev.obriro.colony;

import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The message capsule: the escape vessel's capsule that follows a crashed Core down, where it
 * strikes, and its crash.
 */
public final class MessageCapsule {
    private MessageCapsule() {}

    /**
     * How far from the crashed Core its capsule comes down, in blocks: past the ground of the colony's first rooms,
     * which reaches 22 blocks out (the farm's road), so the capsule never stands where a room grows.
     */
    static final int NEAREST = 23;
    static final int FARTHEST = 32;
    /** Spots looked at before the capsule gives up on finding open ground. */
    private static final int TRIES = 8;
    /** The longest scorch streak (a saved capsule's streak is read back within 1 to 4). */
    static final int LONGEST_STREAK = 4;

    /** Where a capsule strikes, where its flight starts, its heading and its scorch streak length. */
    public record Spot(BlockPos ground, Vec3 start, Direction heading, int streak) {
    }

    /**
     * A Core crashed down at {@code crash}: the escape vessel's capsule follows it, thrown at open
     * ground {@link #NEAREST} to {@link #FARTHEST} blocks away; none comes when no open ground is found.
     */
    public static void launchNear(ServerLevel level, BlockPos crash, RandomSource random) {
        Spot spot = spotNear(level, crash, random);
        if (spot != null) MessageCapsuleEntity.launch(level, spot);
    }

    /**
     * A strike spot on open ground round {@code centre}, flown outward from it, so the scorch
     * streak points back at the centre; null when none of the tries finds open ground.
     */
    @Nullable
    public static Spot spotNear(ServerLevel level, BlockPos centre, RandomSource random) {
        for (int i = 0; i < TRIES; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = NEAREST + random.nextDouble() * (FARTHEST - NEAREST);
            double dx = Math.cos(angle) * distance;
            double dz = Math.sin(angle) * distance;
            int x = Mth.floor(centre.getX() + 0.5 + dx);
            int z = Mth.floor(centre.getZ() + 0.5 + dz);
            // The heightmap gives the first free cell over the ground.
            BlockPos ground = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
            if (opensTo(level, ground)) {
                return spot(ground, Direction.getNearest(dx, 0.0, dz), 1 + random.nextInt(LONGEST_STREAK));
            }
        }
        return null;
    }

    /**
     * The spot of a capsule striking {@code ground} while flying {@code heading}: its flight starts
     * {@link MessageCapsuleEntity#START_BACK} blocks behind the strike point and
     * {@link MessageCapsuleEntity#START_UP} above it.
     */
    public static Spot spot(BlockPos ground, Direction heading, int streak) {
        Vec3 strike = Vec3.atBottomCenterOf(ground.above());
        Vec3 start = strike.add(-heading.getStepX() * MessageCapsuleEntity.START_BACK, MessageCapsuleEntity.START_UP,
                -heading.getStepZ() * MessageCapsuleEntity.START_BACK);
        return new Spot(ground.immutable(), start, heading, streak);
    }

    /** Whether a capsule can strike this ground: a dry, sturdy top with room over it. */
    static boolean opensTo(ServerLevel level, BlockPos ground) {
        BlockState top = level.getBlockState(ground);
        BlockPos strike = ground.above();
        return top.getFluidState().isEmpty() && top.isFaceSturdy(level, ground, Direction.UP)
                && level.getBlockState(strike).canBeReplaced() && level.getFluidState(strike).isEmpty();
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
