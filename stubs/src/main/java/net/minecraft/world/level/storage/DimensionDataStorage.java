// Stands in for the host's DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

// The saved data of a dimension by name; save() writes the changed ones into the stored tags,
// which a new storage can start from (a reload).
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Map<String, CompoundTag> stored, HolderLookup.Provider registries) {
        this.stored = stored;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && stored.containsKey(name)) {
            data = factory.deserializer().apply(stored.get(name).getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), registries));
                stored.put(name, file);
                data.setDirty(false);
            }
        });
    }

    // The stored tags by name, as last saved.
    public Map<String, CompoundTag> stored() {
        return stored;
    }
}
