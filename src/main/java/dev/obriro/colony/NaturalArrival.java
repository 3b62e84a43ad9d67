package dev.obriro.colony;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** The natural arrival: the first meteor that comes down near a player on its own. */
public final class NaturalArrival {
    /** The root advancement; it is awarded through its own criterion, "arrived". */
    public static final ResourceLocation ADVANCEMENT = ColonyAdvancements.id(ColonyAdvancements.NEW_INFESTATION);

    private NaturalArrival() {}

    /** Registers the natural arrival's schedule; called from the mod constructor. */
    public static void registerRule() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the natural arrival could choose this player as its target. */
    public static boolean canBeChosen(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Picks the player the meteor comes down near, or null when none can be chosen. */
    public static @Nullable ServerPlayer pickPlayer(List<ServerPlayer> players, RandomSource random) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Brings the meteor down near the player now and returns the column it falls on, or null
     * when a meteor is already falling. The natural one does not come after this.
     */
    public static @Nullable BlockPos force(ServerLevel level, ServerPlayer player, RandomSource random) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Status lines of the natural arrival. */
    public static List<String> status(ServerLevel level) {
        throw new UnsupportedOperationException("not written yet");
    }
}
