package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.network.ColonyNetwork;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a player where the nearest Core Tree is: the distance, the compass
 * direction (north is negative Z), the coordinates as a click-to-suggest
 * teleport, and the offsets per axis. It also sends the client a marker for
 * that core.
 */
public final class ColonyPing {

    /** Distance in blocks beyond which the lens marker is shown. */
    public static final int LENS_RANGE = 128;
    /** How long a marker lasts, in ticks. */
    public static final int MARKER_TICKS = 6000;

    /** A search radius large enough to cover the whole world. */
    private static final int ANYWHERE = 30_000_000;

    /** Eight compass points, starting at north and going clockwise. */
    private static final String[] COMPASS = {
            "north", "north-east", "east", "south-east",
            "south", "south-west", "west", "north-west"
    };

    private ColonyPing() {}

    /** The nearest loaded Core Tree in this dimension, at any distance. */
    public static Optional<CoreBlockEntity> nearest(ServerLevel level, BlockPos from) {
        // With this radius, distance never rules a loaded core out.
        return LoadedCoreIndex.nearest(level, from, ANYWHERE);
    }

    /**
     * Sends the answer to `player` with `prefix` in front, looking up the nearest
     * core. Returns whether a core was found.
     */
    public static boolean ping(ServerPlayer player, String prefix) {
        // Range 0 means the no-core line uses the dimension-wide wording, unless a dying core is
        // reported.
        return ping(player, prefix, ColonyPing.nearest(player.serverLevel(), player.blockPosition()), 0);
    }

    /**
     * Answers with a core that was already looked up. With no core, a grey line
     * explains why; `range` is only used in that line. Otherwise the description is
     * sent along with a marker. Returns whether a core was given.
     */
    public static boolean ping(
            ServerPlayer player, String prefix, Optional<CoreBlockEntity> core, int range) {
        ServerLevel level = player.serverLevel();
        if (core.isEmpty()) {
            player.sendSystemMessage(Component
                    .literal(prefix + noCoreLine(level, player.blockPosition(), range))
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        BlockPos at = core.get().getBlockPos();
        player.sendSystemMessage(Component.literal(prefix)
                .append(describe(player.blockPosition(), at)));
        ColonyNetwork.send(player, new ColonyNetwork.CoreMarker(
                level.dimension().location(), at.immutable(), MARKER_TICKS));
        return true;
    }

    /** The line given when there is no core: a dying-out core if there is one, otherwise a plain "none". */
    public static String noCoreLine(ServerLevel level, BlockPos from, int range) {
        return ColonyWithering.dieOut(level, from, range)
                .map(ColonyPing::killedLine)
                .orElseGet(() -> noneLine(range));
    }

    /** Names a killed core and how many seconds until its units die out. */
    public static String killedLine(ColonyWithering.DieOut dead) {
        BlockPos at = dead.core();
        return "The Core Tree at " + at.getX() + ", " + at.getY() + ", " + at.getZ()
                + " was killed: its units die out in " + dead.seconds() + " s.";
    }

    /** The line for no core at all, mentioning `range` when it is positive. */
    public static String noneLine(int range) {
        // Range 1 is singular. Zero or a negative range gives the dimension-wide line.
        return range > 0
                ? "No Core Tree within " + range + (range == 1 ? " block." : " blocks.")
                : "There is no Core Tree in this dimension.";
    }

    /**
     * The description: horizontal distance and direction, clickable coordinates,
     * then the east/west, north/south and up/down offsets.
     */
    public static MutableComponent describe(BlockPos from, BlockPos core) {
        int dx = core.getX() - from.getX();
        int dy = core.getY() - from.getY();
        int dz = core.getZ() - from.getZ();
        // This is horizontal distance only, and height is ignored. Widening to double before
        // squaring keeps large offsets from overflowing int. For example, dx 3 and dz 4 give 5.
        long away = Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));

        // Offsets are whole blocks, so away is 0 only when dx and dz are both 0. That is exactly
        // the case where direction() would have no meaningful angle.
        String where = away == 0 ? "right here"
                : away + (away == 1 ? " block" : " blocks") + " away to the " + direction(dx, dz);

        MutableComponent coordinates = ComponentUtils
                .wrapInSquareBrackets(Component.literal(core.getX() + ", " + core.getY() + ", " + core.getZ()))
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        // Suggests a teleport to the block above the core.
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + core.getX() + " " + (core.getY() + 1) + " " + core.getZ()))
                        .withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("chat.coordinates.tooltip"))));

        // North is negative Z, so the north/south offset uses -dz.
        return Component.literal("The nearest Core Tree is " + where + ", at ")
                .append(coordinates)
                .append(Component.literal(" ("
                        + offset(dx, "east", "west") + ", "
                        + offset(-dz, "north", "south") + ", "
                        + (dy == 0 ? "level with you" : offset(dy, "up", "down")) + ")."));
    }

    /** The compass word for a horizontal offset; north is negative Z, east positive X. */
    public static String direction(int dx, int dz) {
        // atan2 takes east as x and north as -dz, so the angle runs clockwise from north. dx 1, dz
        // 0 gives 90, which is east. dx 0, dz 1 gives 180, which is south.
        double degrees = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, clockwise
        // Rounding picks the nearest 45-degree sector. floorMod folds negative angles: -135 gives
        // -3, which maps to index 5, south-west. -180 and 180 both map to index 4, south.
        int index = Math.floorMod((int) Math.round(degrees / 45.0), COMPASS.length);
        return COMPASS[index];
    }

    /** One axis's offset as an absolute number and the word for its side. */
    private static String offset(int amount, String positive, String negative) {
        // Zero counts as the positive side, giving "0 east". Locale.ROOT keeps the digits plain
        // ASCII whatever the server locale.
        return String.format(java.util.Locale.ROOT, "%d %s", Math.abs(amount), amount >= 0 ? positive : negative);
    }

    /** Whether the marker is shown: time left, same dimension, lens held and beyond LENS_RANGE. */
    public static boolean markerShows(
            int ticksLeft, boolean sameDimension, boolean holdingLens, double distance) {
        // The comparison is strict: a marker exactly LENS_RANGE blocks away is not shown.
        return ticksLeft > 0 && sameDimension && holdingLens && distance > LENS_RANGE;
    }

    /** Whether either locator, the lens or the detector, is held. */
    public static boolean holdsLocator(boolean holdingLens, boolean holdingDetector) {
        return holdingLens || holdingDetector;
    }
}
