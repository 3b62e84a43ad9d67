package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** The message capsule: where it strikes, and its crash. */
public final class MessageCapsule {
    private MessageCapsule() {}

    /** Where a capsule strikes, where its flight starts, its heading and its scorch streak length. */
    public record Spot(BlockPos ground, Vec3 start, Direction heading, int streak) {
    }

    /** Places the capsule block at the strike point and scorches a streak behind it. */
    public static void crash(ServerLevel level, BlockPos ground, Direction heading, int streak, RandomSource random) {
        throw new UnsupportedOperationException("not written yet");
    }
}
