// Stands in for the host's SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// The values an entity keeps in step between server and client: here one in-memory table per entity.
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner,
            EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int inherited = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    inherited = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = inherited;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null) {
            throw new IllegalArgumentException("Data value id " + id + " was not defined for " + entity);
        }
        return (DataItem<T>) items[id];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    // Clears the dirty marks, as a send to the clients does, and returns the accessors that had changed.
    public List<EntityDataAccessor<?>> packDirty() {
        // Returns an empty list when nothing changed, whereas the game's packDirty returns null in
        // that case; the list here also holds the accessors, not the packed values the game sends.
        List<EntityDataAccessor<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.accessor);
            }
        }
        dirty = false;
        return out;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] items;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int count = 0;
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                Integer max = ID_COUNTS.get(c);
                if (max != null) {
                    count = max + 1;
                    break;
                }
            }
            this.items = new DataItem<?>[count];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= items.length) {
                throw new IllegalArgumentException("Data value id " + id + " is not known to " + entity.getClass());
            }
            if (items[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            items[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    throw new IllegalStateException(entity.getClass() + " has not defined its data value " + i);
                }
            }
            return new SynchedEntityData(entity, items);
        }
    }
}
