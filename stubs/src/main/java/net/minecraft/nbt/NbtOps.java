// Stands in for the host's NbtOps.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    /**
     * Always builds a ListTag, whereas the host's NbtOps gives a byte, int or long array tag when
     * every element is of that numeric type.
     */
    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createIntList(int[] values) {
        return new IntArrayTag(values);
    }

    @Override
    public Tag createLongList(long[] values) {
        return new LongArrayTag(values);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) {
            out.put(key, compound.get(key));
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(List.copyOf(list));
        }
        if (input instanceof IntArrayTag ints) {
            return DataResult.success(java.util.Arrays.stream(ints.getAsArray()).mapToObj(i -> (Tag) IntTag.valueOf(i)).toList());
        }
        if (input instanceof LongArrayTag longs) {
            return DataResult.success(java.util.Arrays.stream(longs.getAsArray()).mapToObj(l -> (Tag) LongTag.valueOf(l)).toList());
        }
        // A ByteArrayTag ends here as an error, while the host's getList also reads byte arrays as
        // lists of byte tags.
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<int[]> getIntArray(Tag input) {
        if (input instanceof IntArrayTag ints) {
            return DataResult.success(ints.getAsArray());
        }
        return DynamicOps.super.getIntArray(input);
    }

    @Override
    public DataResult<long[]> getLongArray(Tag input) {
        if (input instanceof LongArrayTag longs) {
            return DataResult.success(longs.getAsArray());
        }
        return DynamicOps.super.getLongArray(input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
