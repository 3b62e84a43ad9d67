// Stands in for the host's KillCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * /kill TARGETS, for game masters: each target is killed as the game's kill does. The targets are the selector
 * form the scripts use: @e[type=ID] (every entity of the type), with limit=N and sort=nearest (the N nearest).
 */
public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the form with targets is registered, so a bare /kill, which in the game kills
        // whoever runs it, is unknown here.
        dispatcher.register(Commands.literal("kill").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", StringArgumentType.greedyString())
                        .executes(context -> kill(context.getSource(), StringArgumentType.getString(context, "targets")))));
    }

    private static int kill(CommandSourceStack source, String selector) throws CommandSyntaxException {
        if (!selector.startsWith("@e[") || !selector.endsWith("]")) {
            throw failure("Unknown selector (only @e[type=...,limit=N,sort=nearest]): " + selector);
        }
        ResourceLocation type = null;
        int limit = Integer.MAX_VALUE;
        boolean nearest = false;
        for (String option : selector.substring(3, selector.length() - 1).split(",")) {
            String[] kv = option.strip().split("=", 2);
            switch (kv[0]) {
                case "type" -> type = ResourceLocation.parse(kv[1].contains(":") ? kv[1] : "minecraft:" + kv[1]);
                case "limit" -> limit = Integer.parseInt(kv[1]);
                case "sort" -> nearest = kv[1].equals("nearest");
                default -> throw failure("Unknown option '" + kv[0] + "'");
            }
        }
        if (type != null && !BuiltInRegistries.ENTITY_TYPE.containsKey(type)) {
            throw failure("Unknown entity type " + type);
        }
        List<Entity> targets = new ArrayList<>();
        for (Entity entity : source.getLevel().allEntities()) {
            if (entity.isAlive() && (type == null || BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(type))) {
                targets.add(entity);
            }
        }
        if (nearest) targets.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(source.getPosition())));
        targets = targets.subList(0, Math.min(limit, targets.size()));
        if (targets.isEmpty()) throw failure("No entity was found");
        for (Entity entity : targets) entity.kill();
        String killed = targets.size() == 1 ? targets.get(0).getName().getString() : targets.size() + " entities";
        source.sendSuccess(() -> Component.literal("Killed " + killed), true);
        return targets.size();
    }

    private static CommandSyntaxException failure(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }
}
