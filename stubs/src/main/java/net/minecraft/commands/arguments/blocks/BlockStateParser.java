// Stands in for the host's BlockStateParser.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
