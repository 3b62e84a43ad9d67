// Stands in for the host's EntityDataSerializer.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

// How a synced value is copied when it is handed on; the stand-in keeps the values in memory.
public interface EntityDataSerializer<T> {
    T copy(T value);

    static <T> EntityDataSerializer<T> immutable() {
        return value -> value;
    }

    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) {
        return copier::apply;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
