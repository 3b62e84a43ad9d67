// Stands in for the host's DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// A data format (NBT, JSON ...) as seen by codecs: how to make and read numbers, strings, maps and lists.
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    /**
     * Map keys are Strings here, while DataFixerUpper's createMap and getMapValues use keys of the
     * format's own type T.
     */
    T createMap(Map<String, T> entries);

    T createList(List<T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Map<String, T>> getMapValues(T input);

    DataResult<List<T>> getList(T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createIntList(int[] values) {
        List<T> list = new ArrayList<>();
        for (int v : values) {
            list.add(createInt(v));
        }
        return createList(list);
    }

    default DataResult<int[]> getIntArray(T input) {
        return getList(input).flatMap(list -> {
            int[] out = new int[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
                out[i] = n.result().orElseThrow().intValue();
            }
            return DataResult.success(out);
        });
    }

    default T createLongList(long[] values) {
        List<T> list = new ArrayList<>();
        for (long v : values) {
            list.add(createLong(v));
        }
        return createList(list);
    }

    default DataResult<long[]> getLongArray(T input) {
        return getList(input).flatMap(list -> {
            long[] out = new long[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not a long list: " + input);
                }
                out[i] = n.result().orElseThrow().longValue();
            }
            return DataResult.success(out);
        });
    }
}
