// Stands in for the host's GameModeCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /gamemode survival|creative|spectator: the player's own game mode, for game masters. */
public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // This stub offers only these three modes and changes only the player who runs it, whereas
        // the game's command also takes adventure and target players.
        for (String mode : List.of("survival", "creative", "spectator")) {
            root.then(Commands.literal(mode).executes(context -> set(context.getSource(), mode)));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, String mode) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.setCreative(mode.equals("creative"));
        player.setSpectator(mode.equals("spectator"));
        String name = Character.toUpperCase(mode.charAt(0)) + mode.substring(1);
        source.sendSuccess(() -> Component.literal("Set own game mode to " + name + " Mode"), true);
        return 1;
    }
}
