// Stands in for the host's DataComponentType.
package net.minecraft.core.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

import javax.annotation.Nullable;

public final class DataComponentType<T> {
    private static final Map<String, DataComponentType<?>> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    // How a value is saved with its item stack; a type without them is not saved.
    @Nullable
    private final Function<T, Tag> writer;
    @Nullable
    private final BiFunction<Tag, HolderLookup.Provider, T> reader;

    public DataComponentType(String name) {
        this(name, null, null);
    }

    public DataComponentType(String name, @Nullable Function<T, Tag> writer,
            @Nullable BiFunction<Tag, HolderLookup.Provider, T> reader) {
        this.name = name;
        this.writer = writer;
        this.reader = reader;
        BY_NAME.put(name, this);
    }

    @Nullable
    public static DataComponentType<?> byName(String name) {
        return BY_NAME.get(name);
    }

    public String name() {
        return name;
    }

    public boolean isTransient() {
        // A type is transient here when its writer or its reader is missing; the host's type is
        // transient only when it has no codec.
        return writer == null || reader == null;
    }

    @SuppressWarnings("unchecked")
    public Tag write(Object value) {
        return writer.apply((T) value);
    }

    public T read(Tag tag, HolderLookup.Provider registries) {
        return reader.apply(tag, registries);
    }

    @Override
    public String toString() {
        return name;
    }
}
