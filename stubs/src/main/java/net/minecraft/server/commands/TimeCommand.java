// Stands in for the host's TimeCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** /time set day|night|TICKS: the time of day of the source's level, for game masters. */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        set.then(Commands.literal("day").executes(context -> set(context.getSource(), 1000)));
        set.then(Commands.literal("night").executes(context -> set(context.getSource(), 13000)));
        set.then(Commands.argument("time", IntegerArgumentType.integer(0))
                .executes(context -> set(context.getSource(), IntegerArgumentType.getInteger(context, "time"))));
        dispatcher.register(Commands.literal("time").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(set));
    }

    private static int set(CommandSourceStack source, int time) {
        // Only the source's level is set here; the game's /time set sets every level of the
        // server.
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }
}
