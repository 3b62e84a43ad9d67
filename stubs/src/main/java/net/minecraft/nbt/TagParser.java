// Stands in for the host's TagParser.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// Reads a compound written as text, {key:value,...}: values are compounds, quoted strings, numbers (an L, b, s, f
// or d suffix picks the type, otherwise an int, or a double when it has a point) or else plain words as strings.
public class TagParser {
    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        reader.expect('{');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            reader.skipWhitespace();
            reader.expect(':');
            reader.skipWhitespace();
            readValue(tag, key);
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') break;
            reader.skip();
            reader.skipWhitespace();
        }
        reader.expect('}');
        return tag;
    }

    private void readValue(CompoundTag tag, String key) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '{') {
            tag.put(key, readStruct());
            return;
        }
        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
            tag.putString(key, reader.readQuotedString());
            return;
        }
        String word = reader.readUnquotedString();
        try {
            char last = word.isEmpty() ? ' ' : Character.toLowerCase(word.charAt(word.length() - 1));
            String digits = word.substring(0, Math.max(0, word.length() - 1));
            switch (last) {
                case 'l' -> tag.putLong(key, Long.parseLong(digits));
                case 'b' -> tag.putByte(key, Byte.parseByte(digits));
                case 's' -> tag.putShort(key, Short.parseShort(digits));
                case 'f' -> tag.putFloat(key, Float.parseFloat(digits));
                case 'd' -> tag.putDouble(key, Double.parseDouble(digits));
                default -> {
                    if (word.contains(".")) tag.putDouble(key, Double.parseDouble(word));
                    else tag.putInt(key, Integer.parseInt(word));
                }
            }
        } catch (NumberFormatException notANumber) {
            tag.putString(key, word);
        }
    }
}
