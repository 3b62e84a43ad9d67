// Stands in for the host's SetBlockCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * /setblock X Y Z BLOCK[{data}], for game masters: the block is set as the host sets it, with no player placing it,
 * and its block entity (if any) reads the data, such as a chest's {LootTable:"..."}.
 */
public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                                .executes(SetBlockCommand::set))))));
    }

    private static int set(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        BlockStateParser.BlockResult block = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(),
                StringArgumentType.getString(context, "block"), true);
        ServerLevel level = context.getSource().getLevel();
        if (!level.setBlock(pos, block.blockState(), Block.UPDATE_CLIENTS)) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Could not set the block")).create();
        }
        // After placing, the game also calls blockUpdated to notify neighbours; this stub does
        // not.
        BlockEntity entity = level.getBlockEntity(pos);
        if (block.nbt() != null && entity != null) {
            entity.loadWithComponents(block.nbt(), level.registryAccess());
            entity.setChanged();
        }
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
        return 1;
    }
}
