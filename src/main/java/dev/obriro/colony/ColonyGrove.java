package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A core's grove: the trees its units plant and harvest. */
public final class ColonyGrove {
    /** A survey of the grove. */
    public record Look(int toPlant) {
    }

    /** Whether the core is growing a grove now. */
    public static boolean growing(CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The vanilla sapling of the grove's kind. */
    public Item kind() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The latest survey of the grove. */
    public Look look() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Core saplings that units carry for the grove now. */
    public int carried() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One status line. */
    public String status() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The grove tree this block belongs to, or null when it is no part of the grove. */
    public @Nullable BlockPos owner(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The sapling these leaves drop, or null. */
    public static @Nullable Item saplingOf(BlockState leaves) {
        return ColonyRoomTending.saplingOf(leaves);
    }

    /** Whether the job plants the grove. */
    public static boolean isPlantJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the job harvests the grove. */
    public static boolean isHarvestJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }
}
