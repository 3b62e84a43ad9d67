package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** A core's anger at players who harm its veins. */
public final class ColonyVeinAnger {
    /** The core whose vein this is. */
    public static Optional<CoreBlockEntity> ownerOf(ServerLevel level, BlockPos vein) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A player lit a torch at this spot, maybe on a vein. */
    public static void lit(ServerLevel level, BlockPos pos, Player player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A player harmed one of this core's veins; the action names what they did. */
    public void hurt(CoreBlockEntity core, ServerLevel level, BlockPos vein, Player player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
