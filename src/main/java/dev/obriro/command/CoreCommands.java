/*
 * Registers one Brigadier command tree under /obriro with the NeoForge event bus, so the tree is
 * handed to the dispatcher each time RegisterCommandsEvent fires. Every subcommand except ping is
 * built through op and needs gamemaster permission. Most handlers first resolve the nearest loaded
 * Core within 96 blocks of the command's position through requireNearest, return 0 when there is
 * none, and otherwise call a status or debug method on that CoreBlockEntity and report the result
 * in chat. Handlers keep no state of their own; what they change lives in the Core, the natural
 * arrival and the saved configuration.
 */
package dev.obriro.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPing;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.event.CoreEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The /obriro commands: a ping for every player, and operator commands for inspecting and testing the nearest Core. */
public final class CoreCommands {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private CoreCommands() {
    }

    /**
     * Adds a listener rather than registering directly, so the tree is rebuilt on every
     * RegisterCommandsEvent; calling this again adds a second listener.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(rootCommand()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> rootCommand() {
        // Brigadier checks each node's requirement along the path, so arrival status inherits
        // arrival's permission check. It also rejects numbers outside the declared ranges before
        // any handler runs: setphase takes 1 to 8, advance_days 1 to 1000, add_xp 1 to 1,000,000,
        // and biomass add, remove and set 0 to 1,000,000. A bare biomass only shows the value.
        return Commands.literal("obriro")
                .then(Commands.literal("ping").executes(context -> ping(context.getSource())))
                .then(op("spawn").executes(context -> spawn(context.getSource())))
                .then(op("arrival").executes(context -> arrival(context.getSource()))
                        .then(Commands.literal("status").executes(context -> arrivalStatus(context.getSource()))))
                .then(op("status").executes(context -> status(context.getSource())))
                .then(op("jobs").executes(context -> jobs(context.getSource())))
                .then(op("roomstatus").executes(context -> roomStatus(context.getSource())))
                .then(op("prepare_storage")
                        .executes(context -> prepareStorage(context.getSource())))
                .then(op("setphase")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 8))
                                .executes(context -> setPhase(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "phase")))))
                .then(op("hatch").executes(context -> hatch(context.getSource())))
                .then(op("treestage").executes(context -> treeStage(context.getSource())))
                .then(op("advance_days")
                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 1000))
                                .executes(context -> advanceDays(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "days")))))
                .then(op("biomass").executes(context -> biomass(context.getSource(), BiomassChange.SHOW, 0))
                        .then(biomassChange("add", BiomassChange.ADD))
                        .then(biomassChange("remove", BiomassChange.REMOVE))
                        .then(biomassChange("set", BiomassChange.SET)))
                .then(op("miasma_fog")
                        .then(Commands.literal("off").executes(context -> miasmaFog(context.getSource(), false)))
                        .then(Commands.literal("on").executes(context -> miasmaFog(context.getSource(), true))))
                .then(op("add_xp")
                        .then(Commands.argument("points", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(context -> addXp(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "points")))));
    }

    /**
     * Turns the miasma's fog, colour shift and biome look on or off for every player
     * at once by setting {@code miasma_shift} and {@code miasma_biome} in the
     * configuration and saving it. The miasma itself still works with both off.
     * If the configuration cannot be saved, the change holds until the server stops.
     */
    private static int miasmaFog(CommandSourceStack source, boolean on) {
        // Both values are set before the single save, so the saved file holds the pair together.
        ColonyConfig.MIASMA_SHIFT.set(on);
        ColonyConfig.MIASMA_BIOME.set(on);
        try {
            // A failed save is caught and logged, so the command still reports success and the
            // in-memory values stay changed.
            ColonyConfig.SPEC.save();
        } catch (RuntimeException notSaved) {
            ObriRoMod.LOGGER.warn(
                    "/obriro miasma_fog: the config could not be saved ({}); the change holds until the server stops",
                    notSaved.toString());
        }
        source.sendSuccess(() -> Component.literal(on
                        ? "The miasma's fog, colour shift and biome look are on (miasma_shift, miasma_biome)"
                        : "The miasma's fog, colour shift and biome look are off for everyone "
                                + "(miasma_shift, miasma_biome false); the miasma itself still works"),
                true);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        // LEVEL_GAMEMASTERS is vanilla permission level 2, the level operators normally have.
        return Commands.literal(name).requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static int ping(CommandSourceStack source) {
        // getPlayer returns null for a console or command block source, which ping refuses.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Only a player can ping: it tells where the nearest Core is from them"));
            return 0;
        }
        // Maps the ping's boolean to Brigadier's result: 1 when it succeeded, 0 otherwise.
        return ColonyPing.ping(player, "") ? 1 : 0;
    }

    private static int spawn(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // Refused before any search so no meteor or Core is placed in a level that cannot host
        // one.
        if (!CoreBlock.canHostCore(level)) {
            source.sendFailure(Component.literal("Error: Core Tree needs to be placed in overworld."));
            return 0;
        }
        BlockPos origin = BlockPos.containing(source.getPosition());
        BlockPos placement = origin;
        // Climbs from the block at the command's position until MeteorEntity.canRestIn accepts the
        // block state, stopping two below the build height; Y rises each pass, so the loop always
        // ends.
        while (!MeteorEntity.canRestIn(level.getBlockState(placement)) && placement.getY() < level.getMaxBuildHeight() - 2) {
            placement = placement.above();
        }
        // The Landing's spot can differ from placement; the messages below are chosen by comparing
        // the two.
        MeteorEntity.Landing landing = MeteorEntity.callDown(level, placement);
        BlockPos spot = landing.spot();
        if (landing.meteor() != null) {
            landing.meteor().reportTo(source.getPlayer(), spot);
        }
        // Four outcomes: no meteor means a Core was placed directly; otherwise the meteor crashes
        // through blocks, lands within a block of placement, or stops on the first block in its
        // way.
        if (landing.meteor() == null) {
            source.sendSuccess(() -> Component.literal("Spawned a Core at " + spot.toShortString()), true);
        } else if (landing.crashesThrough()) {
            source.sendSuccess(() -> Component.literal(
                    "A meteor is coming down toward you and will crash down through the blocks to "
                            + spot.toShortString() + ": keep 8 blocks clear of it"), true);
        } else if (MeteorEntity.withinABlock(spot, placement)) {
            source.sendSuccess(() -> Component.literal("A meteor is coming down at " + spot.toShortString()
                    + ": stand at least 8 blocks clear"), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "A meteor is coming down toward you and will land on the first block in its way, at "
                            + spot.toShortString() + ": keep 8 blocks clear of it"), true);
        }
        return 1;
    }

    /**
     * Brings the natural arrival forward: picks a player in the Overworld (the caller
     * if they are there and can be chosen, otherwise another one) and forces the
     * meteor down near them. The natural arrival does not come after this.
     */
    private static int arrival(CommandSourceStack source) {
        // Always works in the Overworld, whatever level the command was run from.
        ServerLevel overworld = source.getServer().overworld();
        ServerPlayer near = source.getPlayer();
        // The caller is kept only if they are a player, in the Overworld and accepted by
        // canBeChosen; otherwise pickPlayer draws one from the Overworld's players and may return
        // null.
        if (near == null || near.level() != overworld || !NaturalArrival.canBeChosen(near)) {
            near = NaturalArrival.pickPlayer(overworld.players(), overworld.random);
        }
        if (near == null) {
            source.sendFailure(Component.literal("No player in the Overworld for the meteor to come down near"));
            return 0;
        }
        BlockPos column = NaturalArrival.force(overworld, near, overworld.random);
        // A null column from force is read as a meteor already being on its way.
        if (column == null) {
            source.sendFailure(Component.literal("A meteor is already on its way"));
            return 0;
        }
        ServerPlayer chosen = near;
        // Horizontal distance from the column's block centre to the player, ignoring height: a
        // column at x 100, z 200 with the player at 90.5, 200.5 gives 10.
        int distance = (int) Math.round(Math.hypot(column.getX() + 0.5 - chosen.getX(),
                column.getZ() + 0.5 - chosen.getZ()));
        // The outcome goes only to the server log; the caller gets no chat message on success.
        ObriRoMod.LOGGER.info("The natural arrival comes now: a meteor about {} blocks from {}, near {} {}. "
                        + "The natural one will not come after this.",
                distance, chosen.getGameProfile().getName(), column.getX(), column.getZ());
        return 1;
    }

    /** Reports the natural arrival's status, one line per message. */
    private static int arrivalStatus(CommandSourceStack source) {
        NaturalArrival.status(source.getServer().overworld())
                .forEach(line -> source.sendSuccess(() -> Component.literal(line), false));
        return 1;
    }

    private static int status(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal(core.statusLine()), false);
        // The standing line needs a Player, so it is skipped for a console or command block.
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player player) {
            var standing = core.standing();
            // nearTicks is divided by 1200 ticks, one minute at 20 ticks a second, with integer
            // division: 3599 ticks shows as 2.
            source.sendSuccess(() -> Component.literal("Your standing: "
                    + standing.standing(core, player).label
                    + " (gifts " + standing.gifts(player.getUUID()) + "/192"
                    + ", near a Stage 3+ colony " + standing.nearTicks(player.getUUID()) / 1200
                    + "/10 min)"), false);
        }
        source.sendSuccess(() -> Component.literal("Craves: living matter (logs, leaves, plants, flesh, bones)"), false);
        // One line per wanted request; a requester is shortened to its type and the first eight
        // characters of its id.
        for (var request : core.wantedRequests()) {
            source.sendSuccess(() -> Component.literal("- " + core.requestProgress(request) + "/" + request.targetCount()
                    + " " + request.itemId() + " [" + request.priority().name().toLowerCase() + "] "
                    + request.reason()
                    + (request.requester() == null ? "" : " (" + request.requester().type().name().toLowerCase() + " "
                    + request.requester().id().toString().substring(0, 8) + ")")), false);
        }
        return 1;
    }

    private static int setPhase(CommandSourceStack source, int phaseNumber) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // phaseNumber is already limited to 1 to 8 by the argument type.
        ColonyPhase phase = ColonyPhase.byNumber(phaseNumber);
        core.setPhaseForDebug(phase);
        source.sendSuccess(() -> Component.literal("Set nearest Core to " + phase.component().getString()), true);
        return 1;
    }

    /**
     * Hatches the nearest Core for testing. A Core that has hatched already, is not
     * in the Revelation phase, or could not hatch fails with a message.
     */
    private static int hatch(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // Checks run in order: already hatched, wrong phase, then the hatch attempt itself, each
        // failing with its own message.
        if (core.hatched()) {
            source.sendFailure(Component.literal("The nearest Core has hatched already: its heart is out ("
                    + core.heartStatus() + ")"));
            return 0;
        }
        if (core.phase() != ColonyPhase.REVELATION) {
            source.sendFailure(Component.literal("The nearest Core is in " + core.phase().component().getString()
                    + ": it hatches from Phase 4 (or use /obriro setphase 5)"));
            return 0;
        }
        if (!core.hatchForDebug()) {
            source.sendFailure(Component.literal("The nearest Core could not hatch"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("The nearest Core hatched: "
                + core.phase().component().getString() + ", its heart is out (" + core.heartStatus() + ")"), true);
        return 1;
    }

    private static int treeStage(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // Raises the phase to SEEDING only when it is below it, so a Core further on is not moved
        // back.
        if (core.phase().number() < ColonyPhase.SEEDING.number()) {
            core.setPhaseForDebug(ColonyPhase.SEEDING);
        }
        core.treeStage().setForDebug(core, source.getLevel(), true);
        source.sendSuccess(() -> Component.literal("The nearest Core is in " + core.treeStage().status(core)), true);
        return 1;
    }

    private static int jobs(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        var jobs = core.colonyJobs();
        source.sendSuccess(() -> Component.literal("Colony jobs: " + jobs.size()), false);
        // Boolean ordering puts false first, so non-terminal jobs lead; the sort is stable,
        // keeping the list's order within each group, and at most 24 lines are sent.
        jobs.stream()
                .sorted(java.util.Comparator.comparing(job -> job.state().isTerminal()))
                .limit(24)
                .forEach(job -> source.sendSuccess(() -> {
                    String item = job.itemId() == null ? "" : " " + job.itemId();
                    String assignee = job.claim() == null ? "unclaimed" : job.claim().assignee().type().name().toLowerCase();
                    return Component.literal("- " + job.type().name().toLowerCase() + item + " "
                            + job.completedCount() + "/" + job.targetCount() + " ["
                            + job.state().name().toLowerCase() + ", " + assignee + "] " + job.description());
                }, false));
        // Returns the total job count, not the number of lines shown, so a Core with no jobs
        // returns 0 after a success message.
        return jobs.size();
    }

    private static int roomStatus(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal(core.roomStatusLine()), false);
        return 1;
    }

    private static int prepareStorage(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        core.prepareStorageRoomForDebug();
        source.sendSuccess(() -> Component.literal(
                "Prepared the nearest Core's physical Phase-4 storage-room test supplies"), true);
        return 1;
    }

    private static int advanceDays(CommandSourceStack source, int days) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        core.advanceDaysForDebug(days);
        source.sendSuccess(() -> Component.literal("Advanced nearest Core by " + days + " loaded days"), true);
        // The result is the number of days advanced, so command blocks and execute store see that
        // count.
        return days;
    }

    private static int addXp(CommandSourceStack source, int points) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        core.depositXp(points);
        source.sendSuccess(() -> Component.literal("Deposited " + points + " vanilla XP points into nearest Core"), true);
        // Returns the points deposited, for the same reason as advanceDays.
        return points;
    }

    /** What a /obriro biomass command does to the nearest Core's biomass. */
    private enum BiomassChange {
        SHOW,
        ADD,
        REMOVE,
        SET
    }

    private static LiteralArgumentBuilder<CommandSourceStack> biomassChange(String name,
                                                                            BiomassChange change) {
        // An amount of 0 is allowed: add or remove of 0 just reports, and set 0 empties the
        // biomass.
        return Commands.literal(name)
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1_000_000))
                        .executes(context -> biomass(context.getSource(), change,
                                IntegerArgumentType.getInteger(context, "amount"))));
    }

    /**
     * Shows the nearest Core's biomass, changing it first for add, remove and set.
     * Amounts are given in whole units; the Core keeps biomass in tenths.
     */
    private static int biomass(CommandSourceStack source, BiomassChange change, int amount) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // The 10L multiplier makes the product a long; the largest amount, 1,000,000, becomes
        // 10,000,000 tenths.
        long tenths = amount * 10L;
        switch (change) {
            // Works on the stored tenths: a Core at 25.3 (253 tenths) given add 5 is set to 303
            // tenths, 30.3.
            case ADD -> core.setBiomass(core.biomass().tenths() + tenths);
            // The difference is passed to setBiomass as is, even when it is below zero.
            case REMOVE -> core.setBiomass(core.biomass().tenths() - tenths);
            case SET -> core.setBiomass(tenths);
            // SHOW changes nothing and falls through here.
            default -> {
            }
        }
        // Built after the change, so status and digestNote report the new value.
        String line = switch (change) {
            case SHOW -> "The nearest Core's biomass: ";
            case ADD -> "Added " + amount + " biomass to the nearest Core: ";
            case REMOVE -> "Took " + amount + " biomass from the nearest Core: ";
            case SET -> "Set the nearest Core's biomass to ";
        } + core.biomass().status() + core.digestNote();
        // Only changes are broadcast to the other operators.
        source.sendSuccess(() -> Component.literal(line), change != BiomassChange.SHOW);
        return 1;
    }

    private static CoreBlockEntity requireNearest(CommandSourceStack source) {
        // The search is centred on the block containing the command's position, in the source's
        // own level.
        BlockPos center = BlockPos.containing(source.getPosition());
        // Only Cores in loaded chunks within 96 blocks are found; an empty result becomes null,
        // which every caller treats as failure after the message below.
        CoreBlockEntity core = CoreEvents.findNearestCore(source.getLevel(), center, 96).orElse(null);
        if (core == null) {
            source.sendFailure(Component.literal("No loaded Core found within 96 blocks"));
        }
        return core;
    }
}
