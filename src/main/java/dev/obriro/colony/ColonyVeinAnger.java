package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.registry.ModBlocks;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** A core's anger at players who harm its veins. */
public final class ColonyVeinAnger {
    /** Paved ground this close to a Core counts as its vein even when its tendrils did not grow it. */
    private static final int GROUND_REACH = 32;
    /** A second harm within this time (10 minutes) of the first angers the colony. */
    private static final long STRIKE_TICKS = 20L * 60 * 10;

    /** The game time of each player's last forgiven harm. */
    private final Map<UUID, Long> warned = new HashMap<>();

    /** The core whose vein this is: the nearest live colony that grew it, or whose paved ground it is. */
    public static Optional<CoreBlockEntity> ownerOf(ServerLevel level, BlockPos vein) {
        boolean ground = level.hasChunkAt(vein) && level.getBlockState(vein).is(ModBlocks.INFESTED_GROUND);
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver()
                        && (core.tendrils().grew(vein)
                            || ground && core.getBlockPos().distSqr(vein) <= GROUND_REACH * GROUND_REACH))
                .min(Comparator.comparingDouble(core -> core.getBlockPos().distSqr(vein)));
    }

    /** A player lit a torch at this spot, maybe on a vein: the vein under it is harmed. */
    public static void lit(ServerLevel level, BlockPos pos, Player player) {
        BlockPos vein = pos.below();
        if (!level.hasChunkAt(vein) || !InfestedGroundBlock.living(level.getBlockState(vein))) return;
        ownerOf(level, vein).ifPresent(core -> core.veinAnger().hurt(core, level, vein, player, "lit a Sap Torch on"));
    }

    /**
     * A player harmed one of this core's veins; the action names what they did. The first harm is
     * a warning; another within ten minutes angers the colony, as mining its flesh does.
     */
    public void hurt(CoreBlockEntity core, ServerLevel level, BlockPos vein, Player player, String action) {
        if (player.isCreative() || player.isSpectator()) return;
        long now = level.getGameTime();
        Long before = warned.get(player.getUUID());
        if (before == null || now - before > STRIKE_TICKS) {
            warned.put(player.getUUID(), now);
            player.displayClientMessage(Component.literal("The colony felt that: you " + action + " its veins."), true);
            ObriRoMod.LOGGER.info("Core at {}: {} {} its veins at {} (warned)", core.getBlockPos().toShortString(),
                    player.getName().getString(), action, vein.toShortString());
            return;
        }
        warned.remove(player.getUUID());
        player.displayClientMessage(Component.literal("The colony is angry: you " + action + " its veins again."), true);
        ObriRoMod.LOGGER.info("Core at {}: {} {} its veins at {} again: the colony is angry",
                core.getBlockPos().toShortString(), player.getName().getString(), action, vein.toShortString());
        core.onFleshMined(player);
        if (player instanceof ServerPlayer angered) ColonyAdvancements.award(angered, ColonyAdvancements.VEIN_ANGER);
    }
}
