// Stands in for the host's BlockStateParser.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

// Reads a block state written as "namespace:block[property=value,...]".
public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) {
            reader.skip();
        }
        String idText = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid ID", reader);
        }
        Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Unknown block type '" + id + "'", reader);
        }
        BlockState state = block.get().value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int nameStart = reader.getCursor();
                String name = reader.readString();
                Property<?> property = block.get().value().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(nameStart);
                    throw CommandSyntaxException.error("Block " + id + " does not have property '" + name + "'", reader);
                }
                if (properties.containsKey(property)) {
                    reader.setCursor(nameStart);
                    throw CommandSyntaxException.error("Property '" + name + "' can only be set once for block " + id, reader);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                state = setValue(state, property, value, properties, reader, valueStart, id);
                reader.skipWhitespace();
                // Only a comma is consumed here. When the next character is neither a comma nor
                // ']', the loop just reads another property, so input such as "[a=b c=d]" is
                // accepted. The game's parser throws an expected-end-of-properties error in that
                // case.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        CompoundTag nbt = null;
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw CommandSyntaxException.error("Block data is not allowed here", reader);
            nbt = new net.minecraft.nbt.TagParser(reader).readStruct();
        }
        return new BlockResult(state, properties, nbt);
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String text,
            Map<Property<?>, Comparable<?>> properties, StringReader reader, int valueStart, ResourceLocation id)
            throws CommandSyntaxException {
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) {
            reader.setCursor(valueStart);
            throw CommandSyntaxException.error("Block " + id + " does not accept '" + text + "' for " + property.getName()
                    + " property", reader);
        }
        properties.put(property, value.get());
        return state.setValue(property, value.get());
    }

    private static boolean isIdChar(char c) {
        return c == ':' || c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
