package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Units that build or dig their own way to where they must go. */
public final class CoreWayfinder {
    private CoreWayfinder() {}

    /** What taking from a spoil pyramid came to; anything but NONE means it is taken from or walked to. */
    public enum SpoilTake {
        NONE,
        WALKING,
        TAKEN
    }

    /** Stops any wayfinding of this unit. */
    public static void stop(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Makes a way down to the spot; false when that failed. */
    public static boolean descend(CoreBargeEntity barge, CoreBlockEntity core, BlockPos spot) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the unit is busy finding its way. */
    public static boolean engaged(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What the unit builds: null when it is not wayfinding, blank when it has not chosen yet. */
    public static @Nullable String doing(Mob unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Takes blocks of the item from a spoil pyramid. */
    public static <T extends Mob & CoreLaborer> SpoilTake takeSpoil(T unit, CoreBlockEntity core, Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A small plant that may give way. */
    public static boolean smallPlant(ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sandstone and red sandstone. */
    public static boolean desertStone(BlockState state) {
        return ColonyMinePlanner.desertStone(state);
    }

    /** Whether the position is outside the core's construction site. */
    public static boolean outsideSite(CoreBlockEntity core, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ground the colony owns (never quarried). */
    public static boolean colonyGround(CoreBlockEntity core, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A spoil pyramid block or the ground under it. */
    public static boolean spoilOrItsGround(CoreBlockEntity core, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }
}
