// Stands in for the host's PatchedDataComponentMap.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return prototype.get(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) {
            return (T) this.<Object>remove(type);
        }
        T old = (T) this.<Object>get(type);
        if (value.equals(prototype.get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.get(type) != null) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return old;
    }

    public void applyPatch(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            if (entry.getValue().isPresent()) {
                // A present value is stored even when it equals the prototype's, so asPatch,
                // isPatchEmpty and equals still see it; the game drops such an entry from the
                // patch instead.
                patch.put(entry.getKey(), entry.getValue());
            } else if (prototype.get(entry.getKey()) != null) {
                patch.put(entry.getKey(), Optional.empty());
            } else {
                patch.remove(entry.getKey());
            }
        }
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) {
                keys.add(entry.getKey());
            } else {
                keys.remove(entry.getKey());
            }
        }
        return keys;
    }

    public DataComponentPatch asPatch() {
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch);
    }

    public boolean isPatchEmpty() {
        return patch.isEmpty();
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof PatchedDataComponentMap map
                && prototype.equals(map.prototype) && patch.equals(map.patch);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode() * 31 + patch.hashCode();
    }

    @Override
    public String toString() {
        return "{" + prototype + " patched with " + patch + "}";
    }
}
